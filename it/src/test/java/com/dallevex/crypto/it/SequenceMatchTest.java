/*
 * Runs the sequence and spot-match programs end to end: orders go in through the API program's
 * HTTP endpoint, and the tests then check what the programs did with them on the RocketMQ topics,
 * in the database and in the depth endpoint. One static pull consumer, created by startTrading,
 * reads the topics. A test first records each queue's next offset with ends, then places its
 * orders, then calls messages from those offsets inside Programs.await until the message it wants
 * appears. setUp builds the resend case before any test runs, so the wait for the resend job
 * overlaps the other tests.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.ApiProgramTest.MAP;
import static com.dallevex.crypto.it.ApiProgramTest.trader;
import static com.dallevex.crypto.it.InternalApiTest.query;
import static com.dallevex.crypto.it.Programs.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.enums.MatchResultType;
import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sequence and spot-match programs, with orders placed through the API program on ETH_BTC, and
 * on CFC_BTC for orders that only rest. Uses the seeded traders 10200 to 10219.
 */
class SequenceMatchTest {

	/**
	 * Static and created only while null, so later classes that call startTrading reuse this
	 * consumer instead of starting a second one.
	 */
	static DefaultMQPullConsumer consumer;

	/**
	 * Id of the SUBMITTED copy that setUp inserts; submittedOrderIsSequencedAgain waits for this
	 * row, not for the original order.
	 */
	static long submitted;

	@BeforeAll
	static void setUp() throws Exception {
		// Must run first: order() posts to the API program, and the job that resends the order
		// belongs to the sequence program.
		startTrading();
		// an order whose message to the sequence program was lost a minute ago, set up first so
		// that the wait for the job that sends it again overlaps the other tests:
		long id = order(205, "BUY_LIMIT", "CFC_BTC", "0.01", "1");
		// INSERT ... SELECT copies the new order into a fresh row with seqId and previousSeqId 0,
		// status SUBMITTED and createdAt moved back 60000 ms. It looks like an order whose message
		// never reached the sequencer, and the original row is left as it was.
		query("INSERT INTO orders (createdAt, updatedAt, version, seqId, previousSeqId, refOrderId, refSeqId, userId,"
				+ " source, symbol, sequenceIndex, type, price, amount, filledAmount, fee, triggerOn, makerFeeRate,"
				+ " takerFeeRate, chargeQuote, features, status) SELECT createdAt - 60000, updatedAt, version, 0, 0,"
				+ " refOrderId, refSeqId, userId, source, symbol, sequenceIndex, type, price, amount, filledAmount, fee,"
				+ " triggerOn, makerFeeRate, takerFeeRate, chargeQuote, features, ? FROM orders WHERE id = ?",
				"SUBMITTED", id);
		// MAX(id) finds the copy because it is trader 10205's newest row; this relies on new rows
		// getting larger ids than the rows before them.
		submitted = Long.parseLong(query("SELECT MAX(id) FROM orders WHERE userId = ?", 10205));
	}

	/**
	 * Starts the API, sequence and match programs, and the consumer that reads their messages; both
	 * stay up for the later classes.
	 */
	static void startTrading() throws Exception {
		ApiProgramTest.startApi();
		Programs.start("sequence", 8011);
		startMatch();
		// The null check makes startTrading safe to call again from other test classes.
		if (consumer == null) {
			consumer = new DefaultMQPullConsumer("it_match");
			consumer.setNamesrvAddr("127.0.0.1:9876");
			consumer.start();
		}
	}

	/**
	 * Kept separate so snapshotIsWrittenAndLoadedAtRestart can restart only the match program with
	 * the same one-second snapshot interval.
	 */
	static void startMatch() throws Exception {
		// snapshots a second after the last one, not ten minutes:
		Programs.start("spot-match", 8012, "--crypto.match.snapshot.interval=1");
	}

	@Test
	void placedOrderIsSequencedBySequencerHoldingTheLock() throws Exception {
		// Offsets are taken before the order is placed, so only messages sent after this point are
		// searched.
		Map<MessageQueue, Long> ends = ends("q_seq_to_match");
		long id = order(200, "BUY_LIMIT", "ETH_BTC", "0.02", "1");
		// await calls the lambda again until it yields a value; null here means the sequencer's
		// OrderMessage for this id has not arrived yet.
		OrderMessage message = await(() -> messages(ends, OrderMessage.class).stream().filter(m -> m.orderId == id)
				.findFirst().orElse(null));
		Map<String, Object> order = trader(200).get(MAP, "/v1/trade/orders/" + id, null);
		assertEquals("SEQUENCED", order.get("status"));
		assertEquals(message.seqId, ((Number) order.get("seqId")).longValue());
		assertEquals(message.previousSeqId, ((Number) order.get("previousSeqId")).longValue());
		// The table suffix is the sequenceIndex, the same way MatchOperator.loadOrderMessagesFrom
		// builds the name; the sequence row with the message's seqId must point back at this
		// order.
		assertEquals(String.valueOf(id), query("SELECT orderId FROM order_sequences_3 WHERE id = ?", message.seqId));
		// The SEQUENCE_JOB lock must have an owner whose expiry is still later than now, that is,
		// some sequencer holds it at this moment.
		assertNotNull(query("SELECT owner FROM locks WHERE id = ? AND expiresAt > ?", "SEQUENCE_JOB",
				System.currentTimeMillis()));
	}

	@Test
	void submittedOrderIsSequencedAgain() throws Exception {
		await(() -> "SEQUENCED".equals(query("SELECT status FROM orders WHERE id = ?", submitted)));
	}

	@Test
	void crossingOrdersAreMatchedAndStored() throws Exception {
		// Offsets on both topics are taken before either order, so both the match result and the
		// tick are caught.
		Map<MessageQueue, Long> results = ends("q_match_to_clearing");
		Map<MessageQueue, Long> ticks = ends("q_match_quotation");
		long sell = order(201, "SELL_LIMIT", "ETH_BTC", "0.3", "1");
		// The buy at 0.31 crosses the resting sell at 0.3, so the sell is the maker and the buy is
		// the taker.
		long buy = order(202, "BUY_LIMIT", "ETH_BTC", "0.31", "1");
		MatchMessage matched = matched(results, buy);
		assertEquals(MatchResultType.MATCHED, matched.type);
		assertEquals(sell, matched.getMatchedRecords().get(0).makerOrderId);
		TickMessage tick = await(() -> messages(ticks, TickMessage.class).stream().filter(t -> t.takerOrderId == buy)
				.findFirst().orElse(null));
		// compareTo ignores scale, so 0.3 equals 0.30; the tick carries the maker's price 0.3, not
		// the taker's 0.31.
		assertEquals(0, new BigDecimal("0.3").compareTo(tick.price));
		assertEquals(sell, tick.makerOrderId);
		// MatchOperator saves match messages from a background queue, so the store row appears
		// only later and is polled until hashStatus is non-null.
		await(() -> query("SELECT hashStatus FROM match_message_stores WHERE orderId = ?", buy));
	}

	@Test
	void restingOrderIsInDepthUntilCancelled() throws Exception {
		long id = order(203, "BUY_LIMIT", "ETH_BTC", "0.1", "1.5");
		// "? true : null" turns false into null so await keeps waiting; the check after the cancel
		// inverts it to wait until the 0.1 bid is gone.
		await(() -> depthAt("0.1") ? true : null);
		trader(203).post(MAP, "/v1/trade/orders/" + id + "/cancel", null);
		await(() -> depthAt("0.1") ? null : true);
	}

	@Test
	void stopAndTrailingStopOrdersTriggerAtTheirPrices() throws Exception {
		Map<MessageQueue, Long> results = ends("q_match_to_clearing");
		// A trade at 0.5 between traders 210 and 211 sets the last price the triggers start from.
		order(210, "SELL_LIMIT", "ETH_BTC", "0.5", "1");
		order(211, "BUY_LIMIT", "ETH_BTC", "0.5", "1");
		// at 0.5 the stop buys for 0.7 BTC once the price reaches 0.6, and the trailing stop sells
		// once it falls 0.1 below the highest price since:
		long stop = order(212, "BUY_MARKET", "ETH_BTC", "0.7", "0", "triggerOn", "0.6");
		long trailing = order(213, "SELL_MARKET", "ETH_BTC", "0", "1", "triggerOn", "0.1", "trailingStop", true);
		// This ask rests at 0.7 and is the one the stop is expected to buy from once triggered.
		long ask = order(210, "SELL_LIMIT", "ETH_BTC", "0.7", "1");
		// This pair trades at 0.6, which reaches the stop's trigger.
		order(210, "SELL_LIMIT", "ETH_BTC", "0.6", "1");
		order(211, "BUY_LIMIT", "ETH_BTC", "0.6", "1");
		// The stop fills against the 0.7 ask, so the highest price since the trailing stop was
		// placed becomes 0.7.
		assertEquals(ask, matched(results, stop).getMatchedRecords().get(0).makerOrderId);
		// from 0.7 down to 0.6:
		long bid = order(211, "BUY_LIMIT", "ETH_BTC", "0.6", "2");
		// The sell trades 1 of the bid's 2 at 0.6, which is 0.7 − 0.1, so the trailing stop fires
		// and sells into the remaining 1 of the bid.
		order(210, "SELL_LIMIT", "ETH_BTC", "0.6", "1");
		assertEquals(bid, matched(results, trailing).getMatchedRecords().get(0).makerOrderId);
	}

	@Test
	void snapshotIsWrittenAndLoadedAtRestart() throws Exception {
		long id = order(204, "BUY_LIMIT", "ETH_BTC", "0.03", "1");
		// a later order makes the program dump the books:
		Thread.sleep(1500);
		// This order is on CFC_BTC, so the ETH_BTC book stays as it was; only its timing matters.
		order(204, "BUY_LIMIT", "CFC_BTC", "0.01", "1");
		File dir = new File(Programs.ROOT, "spot-match/target/snapshot");
		File newest = await(() -> {
			String[] names = dir.list((d, name) -> name.matches("ETH_BTC-snapshot-\\d+\\.gz"));
			if (names.length == 0) {
				return null;
			}
			// Names sort as strings, so the last one is the newest only while their numbers have
			// the same number of digits.
			Arrays.sort(names);
			File file = new File(dir, names[names.length - 1]);
			try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
				// The trailing comma keeps, for example, id 12 from matching "orderId":123.
				return new String(in.readAllBytes()).contains("\"orderId\":" + id + ",") ? file : null;
			}
		});
		Programs.stop("spot-match");
		startMatch();
		// The log must name the exact file found above, which shows the restarted program loaded
		// that snapshot; the log is passed in as the failure message.
		String log = Files.readString(Path.of(Programs.ROOT.getPath(), "it/target/logs/spot-match.log"));
		assertTrue(log.contains("load match snapshot from file: " + newest.getAbsolutePath()), log);
	}

	/**
	 * more holds key and value pairs in turn; for example, "triggerOn", "0.6" adds triggerOn=0.6.
	 * The Map.of result is copied into a HashMap because Map.of cannot be changed.
	 */
	static long order(int trader, String type, String symbol, String price, String amount, Object... more) {
		Map<String, Object> body = new HashMap<>(
				Map.of("type", type, "symbol", symbol, "price", price, "amount", amount));
		for (int i = 0; i < more.length; i += 2) {
			body.put((String) more[i], more[i + 1]);
		}
		return ApiProgramTest.id(trader(trader).post(MAP, "/v1/trade/orders", body));
	}

	static boolean depthAt(String price) throws Exception {
		Map<String, Object> depth = JsonUtil.readJson(ApiProgramTest.get("/v1/market/depth/ETH_BTC").body(), MAP);
		// Only the buy side is checked, a missing buyOrders counts as empty, and prices compare by
		// value, so "0.1" matches 0.10.
		return ((List<?>) depth.getOrDefault("buyOrders", List.of())).stream()
				.anyMatch(o -> new BigDecimal(price).compareTo(new BigDecimal(((Map<?, ?>) o).get("price").toString())) == 0);
	}

	/**
	 * The next offset of each queue of the topic.
	 */
	static Map<MessageQueue, Long> ends(String topic) throws Exception {
		Map<MessageQueue, Long> ends = new HashMap<>();
		for (MessageQueue queue : consumer.fetchSubscribeMessageQueues(topic)) {
			// maxOffset is the offset the next message will get, so a later pull from it sees only
			// newer messages.
			ends.put(queue, consumer.maxOffset(queue));
		}
		return ends;
	}

	/**
	 * The messages sent to the queues since their offsets.
	 */
	static <T> List<T> messages(Map<MessageQueue, Long> from, Class<T> type) throws Exception {
		List<T> messages = new ArrayList<>();
		for (Map.Entry<MessageQueue, Long> e : from.entrySet()) {
			// The stored offsets are never advanced, so each call pulls again from the same start,
			// up to 100 messages per queue; that lets await repeat the call.
			PullResult pulled = consumer.pull(e.getKey(), "*", e.getValue(), 100);
			// The found list is null when the queue has nothing past the offset, and it is treated
			// as empty.
			for (MessageExt message : pulled.getMsgFoundList() == null ? List.<MessageExt> of()
					: pulled.getMsgFoundList()) {
				messages.add(JsonUtil.readJson(message.getBody(), type));
			}
		}
		return messages;
	}

	/**
	 * Returns the first MatchMessage on the given queues whose orderId equals the argument,
	 * waiting until one arrives.
	 */
	static MatchMessage matched(Map<MessageQueue, Long> from, long orderId) throws Exception {
		return await(() -> messages(from, MatchMessage.class).stream().filter(m -> m.orderId == orderId).findFirst()
				.orElse(null));
	}
}
