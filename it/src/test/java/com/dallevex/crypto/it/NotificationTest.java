/*
 * Checks the notification program's WebSocket pushes, with the trading programs and the
 * notification program started once for the class. Each test opens fresh anonymous clients whose
 * text messages land in a BlockingQueue. connect consumes the greeting and subscribe the
 * subscription reply, so later polls see only pushed data. One test publishes snapshot messages to
 * the Redis channel named notification to see which of them the program forwards.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.SequenceMatchTest.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dallevex.crypto.util.JsonUtil;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notification program with the API, sequence and match programs running, and anonymous
 * WebSocket clients. Uses the seeded trader 10800, on BTC_USDT.
 */
class NotificationTest {

	static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void startPrograms() throws Exception {
		SequenceMatchTest.startTrading();
		Programs.start("notification", 8006);
	}

	@Test
	void placedOrderPushesDepthSnapshotToSubscribers() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		subscribe(received, "BTC_USDT");
		long id = order(800, "BUY_LIMIT", "BTC_USDT", "12.34", "1");
		for (;;) {
			// Snapshots without the order may arrive first; each wait lasts up to 60 seconds, and
			// the loop ends only on a matching snapshot or a null that fails the test.
			String message = received.poll(60, TimeUnit.SECONDS);
			assertNotNull(message, "no snapshot with order " + id);
			List<?> pushed = JsonUtil.readJson(message, List.class);
			assertEquals("topic_snapshot", pushed.get(0));
			List<?> buys = (List<?>) ((Map<?, ?>) pushed.get(1)).get("buyOrders");
			// compareTo ignores scale, so 12.34 matches however many trailing zeros the pushed
			// price carries.
			if (buys.stream().anyMatch(o -> new BigDecimal("12.34")
					.compareTo(new BigDecimal(((Map<?, ?>) o).get("price").toString())) == 0)) {
				return;
			}
		}
	}

	@Test
	void unknownSymbolIsRefused() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		connect(received).sendText("{\"action\":\"subscribe\",\"symbol\":\"ABC_XYZ\"}", true);
		// An unknown symbol gets this error instead of the subscribed status.
		assertEquals("{\"error\":\"INVALID_SYMBOL\"}", received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void olderUpdatesAreDropped() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		subscribe(received, "BTC_USDT");
		// Published out of order: 1 comes after 2 and is dropped as older, while 3 is newer and is
		// pushed.
		for (String uniId : List.of("0000000000000000002", "0000000000000000001", "0000000000000000003")) {
			new ProcessBuilder("redis-cli", "PUBLISH", "notification",
					"snapshot\nNotificationTest\n" + uniId + "\nBTC_USDT\n{\"n\":\"" + uniId + "\"}").start().waitFor();
		}
		List<String> pushed = new ArrayList<>();
		String message;
		// Collects until three quiet seconds pass; only messages carrying "n" are the injected
		// ones, so real BTC_USDT snapshots are skipped.
		while ((message = received.poll(3, TimeUnit.SECONDS)) != null) {
			if (message.contains("\"n\"")) {
				pushed.add(message);
			}
		}
		assertEquals(List.of("[\"topic_snapshot\",{\"n\":\"0000000000000000002\"}]",
				"[\"topic_snapshot\",{\"n\":\"0000000000000000003\"}]"), pushed);
	}

	@Test
	void heartbeatAnswers() throws Exception {
		HttpResponse<String> response = CLIENT.send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:8006/heartbeat")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals("200 OK", response.body());
	}

	/**
	 * A new anonymous client, greeted, whose messages go to received.
	 */
	static WebSocket connect(BlockingQueue<String> received) throws Exception {
		WebSocket ws = open(CLIENT, received);
		assertEquals("{\"status\":\"connected as anonymous user\"}", received.poll(10, TimeUnit.SECONDS));
		return ws;
	}

	/**
	 * A WebSocket of the client (with its cookies) to the program, whose messages go to received.
	 */
	static WebSocket open(HttpClient client, BlockingQueue<String> received) {
		return client.newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:8006/v1/market/notification"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						// Each fragment is queued as its own message; request(1) asks for the next
						// one, and returning null lets the client release the data.
						received.add(data.toString());
						webSocket.request(1);
						return null;
					}
				}).join();
	}

	/**
	 * A new client subscribed to the symbol.
	 */
	static void subscribe(BlockingQueue<String> received, String symbol) throws Exception {
		connect(received).sendText("{\"action\":\"subscribe\",\"symbol\":\"" + symbol + "\"}", true);
		// Waiting for this reply means every later message in the queue is pushed data.
		assertEquals("{\"status\":\"subscribed\"}", received.poll(10, TimeUnit.SECONDS));
	}
}
