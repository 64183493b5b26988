/*
 * Integration tests that start the API program on port 8001, load the seeded traders' API keys
 * from a JSON file the API build writes, and call its endpoints through signed RestClient
 * instances or through plain unsigned HTTP. Some tests write order or deposit rows straight into
 * the database through InternalApiTest.query, putting them in the state another program would
 * leave them in. One test pulls from the message queue to check what the API sends on. The static
 * helpers (trader, placeOrder, id, ids, account, get, MAP) are shared with other test classes, and
 * ApiJobsTest calls startApi() from its own setup.
 */
package com.dallevex.crypto.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.bean.AccountBean;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.message.SequenceMessage;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public /v1 jobs of the API program, over HTTP, signed with the API keys of seeded traders
 * (trader i is user 10000 + i; each test uses its own).
 */
class ApiProgramTest {

	static final String API = "http://127.0.0.1:8001";

	static final TypeReference<Map<String, Object>> MAP = JsonUtil.TYPE_MAP_STRING_OBJECT;

	/**
	 * Indexed by trader number, so keys.get(i) is trader i's key; it stays null until startApi()
	 * has run, and every helper that calls trader() needs it filled.
	 */
	static List<Map<String, String>> keys;

	@BeforeAll
	static void startApi() throws Exception {
		Programs.start("api", 8001);
		// The relative path resolves against the working directory, so the tests expect the api
		// module's build output to sit beside that directory.
		keys = JsonUtil.readJson(Files.readString(Path.of("../api/target/init-keys.json")),
				new TypeReference<List<Map<String, String>>>() {
				});
	}

	@Test
	void versionAndMarketDataNeedNoKey() throws Exception {
		assertEquals("Version: 1.0.0", get("/version").body());
		assertTrue(get("/v1/market/timestamp").body().startsWith("{\"timestamp\":"));
		assertTrue(get("/v1/market/trades").body().contains("\"name\":\"BTC_USDT\""));
		assertTrue(get("/v1/market/errorCodes").body().contains("\"ORDER_NOT_FOUND\":\"Order not found.\""));
	}

	@Test
	void placedOrderFreezesFundsAndGoesToSequence() throws Exception {
		RestClient trader = trader(1);
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("it_order_to_seq");
		consumer.setNamesrvAddr("127.0.0.1:9876");
		consumer.start();
		try {
			// the queue has one message queue; the order's message is the first after its end
			MessageQueue queue = consumer.fetchSubscribeMessageQueues("q_order_to_seq").iterator().next();
			// The end offset is read before the order is placed; read afterwards, the pull below
			// would block until some later message arrived.
			long offset = consumer.maxOffset(queue);
			Map<String, Object> order = placeOrder(trader, "BTC_USDT", "100", "2");
			assertEquals("SUBMITTED", order.get("status"));
			// A buy limit order freezes price times amount of the quote currency: 100 × 2 = 200
			// USDT.
			assertEquals(0, new BigDecimal("200").compareTo(account(trader, "USDT").frozen));
			PullResult pulled = consumer.pullBlockIfNotFound(queue, "*", offset, 1);
			SequenceMessage message = JsonUtil.readJson(pulled.getMsgFoundList().get(0).getBody(),
					SequenceMessage.class);
			assertEquals(id(order), message.orderId);
		} finally {
			consumer.shutdown();
		}
	}

	@Test
	void badPriceAmountOrSymbolIsRefused() {
		RestClient trader = trader(2);
		// The error data names the rejected field, or the symbol itself when the symbol is
		// unknown.
		assertEquals("price", refused(() -> placeOrder(trader, "BTC_USDT", "0.001", "1")));
		assertEquals("amount", refused(() -> placeOrder(trader, "BTC_USDT", "100", "0")));
		assertEquals("BTC_XYZ", refused(() -> placeOrder(trader, "BTC_XYZ", "100", "1")));
	}

	@Test
	void cancelOrder() throws Exception {
		RestClient trader = trader(3);
		long id = placeSequencedOrder(trader);
		Map<String, Object> cancel = trader.post(MAP, "/v1/trade/orders/" + id + "/cancel", null);
		// Cancelling answers with a new order of type CANCEL_BUY whose refOrderId is the order
		// being cancelled.
		assertEquals("CANCEL_BUY", cancel.get("type"));
		assertEquals(id, ((Number) cancel.get("refOrderId")).longValue());
	}

	@Test
	void myOrdersAndMatches() throws Exception {
		RestClient trader = trader(4);
		long id = placeSequencedOrder(trader);
		assertEquals(id, id(trader.get(MAP, "/v1/trade/orders/" + id, null)));
		assertEquals(List.of(id), ids(trader.get(MAP, "/v1/trade/orders", null)));
		assertEquals(List.of(id), ids(trader.get(MAP, "/v1/trade/orders/active", null)));
		// a partly filled order is still active:
		InternalApiTest.query("UPDATE orders SET status = ? WHERE id = ?", "PARTIAL_FILLED", id);
		assertEquals(List.of(id), ids(trader.get(MAP, "/v1/trade/orders/active", null)));
		assertEquals(Map.of("matches", List.of()), trader.get(MAP, "/v1/trade/orders/" + id + "/matches", null));
	}

	@Test
	void myAccountsAndDeposits() throws Exception {
		RestClient trader = trader(5);
		// Trader 5's seeded BTC is expected to be unchanged, since no other test uses this trader.
		assertEquals(0, new BigDecimal("21100").compareTo(account(trader, "BTC").available));
		assertEquals(Map.of("deposits", List.of()), trader.get(MAP, "/v1/user/deposits/BTC", null));
		// a pending deposit after 100 others is listed; its address is encrypted as the API does:
		InternalApiTest.startApi();
		// This yields 101 rows, seq 1 to 100 DEPOSITED and seq 101 PENDING, with uniqueIds
		// it-10005-1 to it-10005-101, all sharing one encrypted address.
		InternalApiTest.query("INSERT INTO deposit_results (createdAt, updatedAt, version, status, userId, currency,"
				+ " uniqueId, encryptedToAddress, shouldAudit, amount, confirms, minimumConfirms, cancelled, deposited)"
				+ " SELECT 0, 0, 0, IF(seq = 101, 'PENDING', 'DEPOSITED'), 10005, 'BTC', CONCAT('it-10005-', seq), ?, 0,"
				+ " 1, 0, 3, 0, 0 FROM seq_1_to_101", EncryptService.encryptWithRefId(10005, InternalApiTest.BTC_ADDRESS));
		// A size of 1 shows the 100 DEPOSITED rows are left out while the PENDING row, the last by
		// seq, is still returned.
		assertEquals(1, ((List<?>) trader.get(MAP, "/v1/user/deposits/BTC", null).get("deposits")).size());
	}

	@Test
	void unsignedOrWronglySignedRequestIsRefused() throws Exception {
		HttpResponse<String> response = get("/v1/user/accounts");
		// A request without any key headers fails the key check first, with HTTP 400.
		assertEquals(400, response.statusCode());
		assertEquals("AUTH_APIKEY_INVALID", JsonUtil.readJson(response.body(), MAP).get("error"));
		// A real API key with a wrong secret passes the key lookup and fails only at the signature
		// check, which RestClient raises as an ApiException.
		RestClient wrong = new RestClient.Builder(API).authenticate(keys.get(6).get("apiKey"), "wrong").build();
		ApiException e = assertThrows(ApiException.class, () -> wrong.get(MAP, "/v1/user/accounts", null));
		assertEquals(ApiError.AUTH_SIGNATURE_INVALID, e.error);
	}

	static RestClient trader(int index) {
		Map<String, String> key = keys.get(index);
		// Each call builds a new client, so a test can hold several traders at once.
		return new RestClient.Builder(API).authenticate(key.get("apiKey"), key.get("apiSecret")).build();
	}

	static HttpResponse<String> get(String path) throws Exception {
		// A fresh HttpClient with no auth headers, for checking the endpoints that need no key and
		// the refusal of unsigned requests.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(API + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static Map<String, Object> placeOrder(RestClient trader, String symbol, String price, String amount) {
		// Always a BUY_LIMIT order; Map.of throws on null values, so none of the arguments may be
		// null.
		return trader.post(MAP, "/v1/trade/orders",
				Map.of("type", "BUY_LIMIT", "symbol", symbol, "price", price, "amount", amount));
	}

	/**
	 * An order as the sequence program (not started here) leaves it, so that it can be cancelled.
	 */
	static long placeSequencedOrder(RestClient trader) throws Exception {
		long id = id(placeOrder(trader, "BTC_USDT", "100", "1"));
		// cancelOrder and myOrdersAndMatches depend on this status to cancel the order and to list
		// it as active.
		InternalApiTest.query("UPDATE orders SET status = ? WHERE id = ?", "SEQUENCED", id);
		return id;
	}

	static AccountBean account(RestClient trader, String currency) {
		Map<String, List<AccountBean>> accounts = trader.get(new TypeReference<Map<String, List<AccountBean>>>() {
		}, "/v1/user/accounts", null);
		// get() throws NoSuchElementException when the trader has no account in that currency.
		return accounts.get("accounts").stream().filter(a -> a.currency.equals(currency)).findFirst().get();
	}

	/**
	 * The data of the PARAMETER_INVALID error the request is refused with.
	 */
	static String refused(Runnable request) {
		ApiException e = assertThrows(ApiException.class, request::run);
		assertEquals(ApiError.PARAMETER_INVALID, e.error);
		// The data is what the badPriceAmountOrSymbolIsRefused assertions compare, such as "price"
		// or the unknown symbol.
		return e.data;
	}

	static long id(Map<String, Object> order) {
		// Read through Number because the parsed JSON id may be an Integer or a Long.
		return ((Number) order.get("id")).longValue();
	}

	@SuppressWarnings("unchecked")
	static List<Long> ids(Map<String, Object> orders) {
		// The ids keep the order in which the API lists them, so callers comparing lists depend on
		// that order.
		return ((List<Map<String, Object>>) orders.get("orders")).stream().map(ApiProgramTest::id)
				.collect(Collectors.toList());
	}
}
