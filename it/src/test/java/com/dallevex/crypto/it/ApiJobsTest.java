package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.InternalApiTest.MANAGE;
import static com.dallevex.crypto.it.InternalApiTest.MAP;
import static com.dallevex.crypto.it.InternalApiTest.UI;
import static com.dallevex.crypto.it.InternalApiTest.WALLET;
import static com.dallevex.crypto.it.InternalApiTest.balance;
import static com.dallevex.crypto.it.InternalApiTest.query;
import static com.dallevex.crypto.it.InternalApiTest.systemBalance;
import static com.dallevex.crypto.it.Programs.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.message.LongMessage;
import com.dallevex.crypto.util.JsonUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.LongPredicate;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduled jobs of the API program that run every minute (exchange rates from the stand-in
 * FexStub, fee report and collection, transfer requests), and the post-order extensions it runs on
 * q_post_order, and the two that run every ten minutes (unique-id purge, deposit-rule reload), which
 * the test waits for. Everything a job needs is set up first, so that the waits for the jobs overlap.
 * Uses the seeded traders 10140 to 10159.
 */
class ApiJobsTest {

	static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

	@BeforeAll
	static void setUp() throws Exception {
		InternalApiTest.startApi();
		ApiProgramTest.startApi();
		// the sequence program, which writes each placed order again, before a test sets its fee:
		Programs.start("sequence", 8011);
		Programs.startStub("FexStub", 8017, "USD_EUR=0.92", "USD_CNY=7.1", "USD_JPY=151.3");
		// a last price as the quotation program keeps it ([t, o, h, l, c, v]), which the extensions
		// read every minute; only CFC pairs, so that fees of other tests' orders stay as they are:
		new ProcessBuilder("redis-cli", "HSET", "prices", "CFC_ETH", "[0,0,0,0,0.001,0]").start().waitFor();
		// fees held by a trade fee user, to be collected by the next report:
		MANAGE.post(MAP, "/manage/accounts/transfer", Map.of("fromUserId", 103, "toUserId", 1000, "currency", "LTC",
				"amount", "40", "flowType", "ASSET_REWARD", "description", "fee"));
		query("DELETE FROM fee_reports WHERE reportDate = ?", YESTERDAY);
		query("INSERT INTO transfer_requests (flowType, refType, refId, fromUserId, fromAccountId, toUserId, toAccountId,"
				+ " currency, amount, done, description, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"ASSET_DIVIDEND", "FeeReport", 0, 10140, accountId(10140), 10141, accountId(10141), "ETH", 7, false,
				"dividend", System.currentTimeMillis());
		// a unique id of two hours ago, and a deposit rule for large CFC deposits:
		query("INSERT INTO unreplays (createdAt, uniqueId) VALUES (?, ?)", System.currentTimeMillis() - 7_200_000L,
				"it-old-unique-id");
		query("INSERT INTO deposit_rules (currency, amount, confirms, createdAt) VALUES (?, ?, ?, ?)", "CFC", 1000000,
				4, System.currentTimeMillis());
	}

	@Test
	void tenMinuteJobsPurgeOldUniqueIdsAndReloadDepositRules() throws Exception {
		long end = System.currentTimeMillis() + 660_000L;
		while (query("SELECT id FROM unreplays WHERE uniqueId = ?", "it-old-unique-id") != null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(2000);
		}
		// the rules are reloaded by the job that starts with the purge:
		Thread.sleep(5000);
		Map<String, Object> addr = UI.get(MAP, "/ui/users/10145/deposit/CFC/address", null);
		WALLET.post(MAP, "/wallet/deposits", InternalApiTest.depositMessage(addr, "CFC", "dep-10145", "1000000", 1, false));
		assertEquals(4, InternalApiTest.deposits(10145).get(0).get("minimumConfirms"));
	}

	@Test
	void exchangeRatesFromTheRateService() throws Exception {
		await(() -> !fex().isEmpty());
		assertTrue(Map.of("USD_EUR", new BigDecimal("0.92"), "USD_CNY", new BigDecimal("7.1"), "USD_JPY",
				new BigDecimal("151.3")).entrySet().containsAll(fex().entrySet()),
				fex().toString());
	}

	@Test
	void dailyFeeReportCollectsFees() throws Exception {
		String collected = "SELECT collected FROM fee_reports WHERE reportDate = ? AND feeCurrency = ?";
		await(() -> "1".equals(query(collected, YESTERDAY, "LTC")));
		assertEquals(0, new BigDecimal("40").compareTo(systemBalance(112, "LTC")));
		assertEquals(0, systemBalance(1000, "LTC").signum());
	}

	@Test
	void transferRequestsAreCarriedOut() throws Exception {
		await(() -> "1".equals(query("SELECT done FROM transfer_requests WHERE fromUserId = ?", 10140)));
		assertEquals(0, new BigDecimal("98493").compareTo(balance(10140, "ETH", "SPOT_AVAILABLE")));
		assertEquals(0, new BigDecimal("98507").compareTo(balance(10141, "ETH", "SPOT_AVAILABLE")));
	}

	@Test
	void postOrderMiningReward() throws Exception {
		// 0.01 ETH of fee is worth 10 CFC, of which half is mined:
		long id = postOrder(143, "ETH_USDT", "0.01", order -> balance(10143, "CFC", "SPOT_AVAILABLE").signum() > 0);
		assertEquals(0, new BigDecimal("5").compareTo(balance(10143, "CFC", "SPOT_AVAILABLE")), "order " + id);
	}

	@Test
	void postOrderFeeRefund() throws Exception {
		// 2 CFC of fee are given back for 60% of their value in ETH, 0.0012 (0.01 is frozen):
		long id = postOrder(144, "CFC_ETH", "2", order -> UI.get(MAP, "/ui/orders/" + order + "/refund", null) != null);
		Map<String, Object> refund = UI.get(MAP, "/ui/orders/" + id + "/refund", null);
		assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(refund.get("refundedFee").toString())));
		assertEquals(0, new BigDecimal("98499.9888").compareTo(balance(10144, "ETH", "SPOT_AVAILABLE")));
		assertEquals(0, new BigDecimal("2").compareTo(balance(10144, "CFC", "SPOT_AVAILABLE")));
	}

	/**
	 * Places a buy order of trader i, gives it a fee as the clearing program does, and sends its
	 * post-order message as the clearing program does once the order is done, again until done:
	 * the extensions skip an order they did already, and do nothing until they have read the prices.
	 */
	static long postOrder(int trader, String symbol, String fee, LongPredicate done) throws Exception {
		long id = ApiProgramTest.id(ApiProgramTest.placeOrder(ApiProgramTest.trader(trader), symbol, "0.01", "1"));
		await(() -> "SEQUENCED".equals(query("SELECT status FROM orders WHERE id = ?", id)));
		query("UPDATE orders SET fee = ? WHERE id = ?", fee, id);
		DefaultMQProducer producer = new DefaultMQProducer("it_post_order");
		producer.setNamesrvAddr("127.0.0.1:9876");
		producer.start();
		try {
			byte[] message = JsonUtil.writeJsonAsBytes(new LongMessage("ORDER_" + id, id));
			await(() -> {
				producer.send(new Message("q_post_order", message));
				Thread.sleep(2000);
				return done.test(id);
			});
		} finally {
			producer.shutdown();
		}
		return id;
	}

	static Map<?, ?> fex() {
		return (Map<?, ?>) UI.get(MAP, "/v1/market/fex", null).get("exchanges");
	}

	static String accountId(long userId) {
		return query("SELECT id FROM spot_accounts WHERE userId = ? AND currency = ? AND type = ?", userId, "ETH",
				"SPOT_AVAILABLE");
	}
}
