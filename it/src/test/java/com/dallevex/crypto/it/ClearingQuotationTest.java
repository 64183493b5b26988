package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.ApiProgramTest.MAP;
import static com.dallevex.crypto.it.ApiProgramTest.account;
import static com.dallevex.crypto.it.ApiProgramTest.trader;
import static com.dallevex.crypto.it.InternalApiTest.query;
import static com.dallevex.crypto.it.Programs.await;
import static com.dallevex.crypto.it.SequenceMatchTest.ends;
import static com.dallevex.crypto.it.SequenceMatchTest.messages;
import static com.dallevex.crypto.it.SequenceMatchTest.order;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallevex.crypto.bean.AccountBean;
import com.dallevex.crypto.message.LongMessage;
import com.dallevex.crypto.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The spot-clearing and quotation programs, and the whole order flow through the six programs,
 * with orders on ETH_USDT (a fee rate of 0.001 for makers and takers). Uses the seeded traders
 * 10300 to 10319, who start with 98500 ETH and 123600000 USDT.
 */
class ClearingQuotationTest {

	@BeforeAll
	static void startExchange() throws Exception {
		SequenceMatchTest.startTrading();
		Programs.start("spot-clearing", 8013);
		Programs.start("quotation", 8014);
	}

	@Test
	void filledOrdersAreCleared() throws Exception {
		Map<MessageQueue, Long> posted = ends("q_post_order");
		long sell = order(300, "SELL_LIMIT", "ETH_USDT", "2000", "1");
		long buy = order(301, "BUY_LIMIT", "ETH_USDT", "2100", "1");
		Map<String, Object> bought = finished(301, buy);
		Map<String, Object> sold = finished(300, sell);
		assertEquals("FULLY_FILLED", bought.get("status"));
		assertEquals("FULLY_FILLED", sold.get("status"));
		assertEquals(List.of("1", "0.001"), List.of(decimal(bought, "filledAmount"), decimal(bought, "fee")));
		assertEquals(List.of("1", "2"), List.of(decimal(sold, "filledAmount"), decimal(sold, "fee")));
		assertBalance(301, "ETH", "98500.999", "0");
		assertBalance(301, "USDT", "123598000", "0");
		assertBalance(300, "ETH", "98499", "0");
		assertBalance(300, "USDT", "123601998", "0");
		// the fee user, chosen by the taker's order id, gets both fees; its flows are read, as the
		// API's daily fee report may collect its balance meanwhile:
		String fees = "SELECT SUM(amount) FROM spot_account_flows WHERE toUserId = ? AND currency = ? AND flowType = ?";
		await(() -> "2.000000000000000000".equals(query(fees, 1000 + buy % 1000, "USDT", "TRADE_CLEAR")));
		assertEquals("0.001000000000000000", query(fees, 1000 + buy % 1000, "ETH", "TRADE_CLEAR"));
		Map<String, Object> matches = trader(301).get(MAP, "/v1/trade/orders/" + buy + "/matches", null);
		assertEquals("2000", decimal(((List<Map<String, Object>>) matches.get("matches")).get(0), "price"));
		await(() -> messages(posted, LongMessage.class).stream().map(m -> m.orderId).collect(Collectors.toSet())
				.containsAll(Set.of(buy, sell)));
	}

	@Test
	void cancelledOrderReleasesFrozenFunds() throws Exception {
		long id = order(302, "BUY_LIMIT", "ETH_USDT", "1500", "1");
		assertBalance(302, "USDT", "123598500", "1500");
		await(() -> "SEQUENCED".equals(trader(302).get(MAP, "/v1/trade/orders/" + id, null).get("status")));
		trader(302).post(MAP, "/v1/trade/orders/" + id + "/cancel", null);
		assertEquals("FULLY_CANCELLED", finished(302, id).get("status"));
		assertBalance(302, "USDT", "123600000", "0");
	}

	@Test
	void immediateOrCancelOrderReleasesTheFundsOfItsCancelledPart() throws Exception {
		order(303, "SELL_LIMIT", "ETH_USDT", "1800", "1");
		long id = order(304, "BUY_LIMIT", "ETH_USDT", "1800", "2", "immediateOrCancel", true);
		assertEquals("PARTIAL_CANCELLED", finished(304, id).get("status"));
		assertBalance(304, "USDT", "123598200", "0");
	}

	@Test
	void ticksAndBarsAreKeptAndServed() throws Exception {
		order(305, "SELL_LIMIT", "ETH_USDT", "2200", "1");
		order(305, "SELL_LIMIT", "ETH_USDT", "2200", "2");
		// two ticks in one second, one from each sell order:
		long first = order(306, "BUY_LIMIT", "ETH_USDT", "2200", "2");
		// a tick in a later second closes the bar of the first:
		Thread.sleep(1100);
		long last = order(306, "BUY_LIMIT", "ETH_USDT", "2200", "1");
		await(() -> query("SELECT price FROM ticks WHERE takerOrderId = ?", last));
		long second = Long.parseLong(query("SELECT createdAt FROM orders WHERE id = ?", first)) / 1000 * 1000;
		await(() -> query("SELECT closePrice FROM bars WHERE symbol = ? AND type = ? AND startTime = ?", "ETH_USDT",
				"K_1_SEC", second));
		// the served one-second bar holds the amounts of both ticks:
		await(() -> JsonUtil.readJson(ApiProgramTest.get("/v1/market/bars/ETH_USDT/K_1_SEC").body(), BARS).get("bars")
				.stream().anyMatch(bar -> bar.get(0).longValue() == second && bar.get(5).intValue() == 2));
		for (String type : List.of("K_1_MIN", "K_1_HOUR", "K_1_DAY")) {
			List<List<Number>> bars = JsonUtil.readJson(ApiProgramTest.get("/v1/market/bars/ETH_USDT/" + type).body(),
					BARS).get("bars");
			// [startTime, open, high, low, close, amount]
			assertEquals(2200, bars.get(bars.size() - 1).get(4).intValue(), type);
		}
		// [time, open, high, low, close, amount] of the last 24 hours, updated every 5 seconds:
		await(() -> ((Number) ((List<?>) JsonUtil.readJson(ApiProgramTest.get("/v1/market/prices").body(), MAP)
				.getOrDefault("ETH_USDT", List.of(0, 0, 0, 0, 0))).get(4)).intValue() == 2200);
	}

	@Test
	void twoUsersTradeThroughTheApi() throws Exception {
		long sell = order(307, "SELL_LIMIT", "ETH_USDT", "2500", "2");
		long buy = order(308, "BUY_LIMIT", "ETH_USDT", "2500", "1");
		long dearer = order(308, "BUY_LIMIT", "ETH_USDT", "2600", "1");
		assertEquals("FULLY_FILLED", finished(307, sell).get("status"));
		finished(308, buy);
		finished(308, dearer);
		assertEquals(List.of(sell), ApiProgramTest.ids(trader(307).get(MAP, "/v1/trade/orders", null)));
		assertEquals(List.of(dearer, buy), ApiProgramTest.ids(trader(308).get(MAP, "/v1/trade/orders", null)));
		assertEquals(2, ((List<?>) trader(307).get(MAP, "/v1/trade/orders/" + sell + "/matches", null).get("matches"))
				.size());
		assertBalance(307, "ETH", "98498", "0");
		assertBalance(307, "USDT", "123604995", "0");
		assertBalance(308, "ETH", "98501.998", "0");
		assertBalance(308, "USDT", "123595000", "0");
	}

	static final TypeReference<Map<String, List<List<Number>>>> BARS = new TypeReference<>() {
	};

	/**
	 * The order once it has its final status.
	 */
	static Map<String, Object> finished(int trader, long id) throws Exception {
		return await(() -> {
			Map<String, Object> order = trader(trader).get(MAP, "/v1/trade/orders/" + id, null);
			return List.of("SUBMITTED", "SEQUENCED").contains(order.get("status")) ? null : order;
		});
	}

	static String decimal(Map<String, Object> map, String key) {
		return new BigDecimal(map.get(key).toString()).stripTrailingZeros().toPlainString();
	}

	/**
	 * Waits for the balance, which clearing moves record by record after the order's status.
	 */
	static void assertBalance(int trader, String currency, String available, String frozen) throws Exception {
		await(() -> {
			AccountBean account = account(trader(trader), currency);
			return account.available.compareTo(new BigDecimal(available)) == 0
					&& account.frozen.compareTo(new BigDecimal(frozen)) == 0;
		});
	}
}
