/*
 * Calls the /manage endpoints of the API program for fee rates, currencies, withdraw and deposit
 * rules, symbols, forced order cancels, snapshots, deposit and withdraw audits, account transfers
 * and user settings. Each test checks the effect through the same endpoint, through /ui, or by SQL
 * on the ex database. startApi runs InternalApiTest's setup for the clients, key and BTC rule, and
 * ApiProgramTest's for the trader that orderForceCancel places an order with. postWithUniqueId
 * signs raw requests by hand for the endpoints that refuse a repeated API-UNIQUE-ID.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.InternalApiTest.MANAGE;
import static com.dallevex.crypto.it.InternalApiTest.MAP;
import static com.dallevex.crypto.it.InternalApiTest.UI;
import static com.dallevex.crypto.it.InternalApiTest.WALLET;
import static com.dallevex.crypto.it.InternalApiTest.balance;
import static com.dallevex.crypto.it.InternalApiTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal /manage API of the API program, called as the manage program calls it (RestClient
 * with the manage key pair). Uses the seeded traders 10120 to 10139.
 */
class ManageApiTest {

	@BeforeAll
	static void startApi() throws Exception {
		InternalApiTest.startApi();
		ApiProgramTest.startApi();
	}

	@Test
	void defaultFeeAndFeeRatesCreateDelete() {
		Map<String, Object> fee = MANAGE.get(MAP, "/manage/fee/default", null);
		// Both default rates are joined so that one assert checks them as 0.0010 each.
		assertEquals("0.0010 0.0010", fee.get("takerFeeRate") + " " + fee.get("makerFeeRate"));
		// An hour ahead, which is the only way each loop pass finds the row it just created.
		long start = System.currentTimeMillis() + 3600_000L;
		Map<String, Object> keys = Map.of("symbol", "BTC_USDT", "level", 2, "user", 10120);
		for (String kind : keys.keySet()) {
			// The loop covers symbol, level and user; only user names its key field userId, and
			// each kind has its own kind_fee_rates table.
			MANAGE.post(MAP, "/manage/fee/" + kind + "/create", Map.of(kind.equals("user") ? "userId" : kind,
					keys.get(kind), "startTime", start, "takerFeeRate", "0.0005", "makerFeeRate", "0.0002"));
			String id = query("SELECT id FROM " + kind + "_fee_rates WHERE startTime = ?", start);
			MANAGE.post(MAP, "/manage/fee/" + kind + "/" + id + "/delete", null);
			assertNull(query("SELECT id FROM " + kind + "_fee_rates WHERE id = ?", id));
		}
	}

	@Test
	void currencyCreate() {
		MANAGE.post(MAP, "/manage/currency/create", Map.of("name", "EUR", "legal", true, "addressAliasTo", "", "xpubKey",
				"", "tokenContractAddress", "", "tokenIssuesOn", "", "meta", ""));
		assertTrue(InternalApiTest.names(MANAGE, "/manage/trades", "currencies").contains("EUR"));
		// the trade fee users get an account of it:
		assertEquals("0.000000000000000000", query("SELECT balance FROM spot_accounts WHERE userId = ? AND currency = ?",
				1000, "EUR"));
	}

	@Test
	void withdrawRuleGetSet() {
		String path = "/manage/currency/ETH/withdraw/rule";
		MANAGE.post(MAP, path, Map.of("withdrawDisabled", false, "minimumAmount", "0.1", "feeRate", "0", "minimumFee",
				"0.01", "maximumFee", "0.01"));
		Map<String, Object> rule = MANAGE.get(MAP, path, null);
		// stripTrailingZeros makes 0.1 compare alike at any stored scale.
		assertEquals("false 0.1", rule.get("withdrawDisabled") + " " + new BigDecimal(rule.get("minimumAmount").toString())
				.stripTrailingZeros().toPlainString());
	}

	@Test
	void depositRulesGetSet() {
		String path = "/manage/currency/ETH/deposit/rules";
		List<Map<String, Object>> rules = List.of(Map.of("amount", 0, "confirms", 12), Map.of("amount", 100, "confirms", 30));
		// The response counts the rules stored, here 2.
		assertEquals(Map.of("rules", 2), MANAGE.post(MAP, path, Map.of("rules", rules)));
		// Rules come back highest amount first, so confirms read "30 12".
		assertEquals("30 12", ((List<?>) MANAGE.get(MAP, path, null).get("rules")).stream()
				.map(r -> ((Map<?, ?>) r).get("confirms").toString()).collect(Collectors.joining(" ")));
	}

	@Test
	void symbolCreateAndUpdate() {
		long start = System.currentTimeMillis() + 7200_000L;
		// The fields shared by create and update; create adds type, names and scales, and the
		// update posts the shared map with displayOrder changed to 9.
		Map<String, Object> symbol = new HashMap<>(Map.of("baseMinimum", "0.01", "quoteMinimum", "0.01", "startTime",
				start, "endTime", 0, "displayOrder", 5, "meta", ""));
		Map<String, Object> create = new HashMap<>(symbol);
		create.putAll(Map.of("type", "SPOT", "baseName", "LTC", "quoteName", "USDT", "baseScale", 4, "quoteScale", 4));
		MANAGE.post(MAP, "/manage/symbol/create", create);
		symbol.put("displayOrder", 9);
		MANAGE.post(MAP, "/manage/symbol/LTC_USDT/update", symbol);
		assertEquals("9", query("SELECT displayOrder FROM symbols WHERE baseName = ? AND quoteName = ?", "LTC", "USDT"));
		assertTrue(InternalApiTest.names(MANAGE, "/manage/trades", "symbols").contains("LTC_USDT"));
	}

	@Test
	void orderForceCancel() throws Exception {
		// Trader 120 is user 10120, as the cancel record's userId shows.
		long id = ApiProgramTest.placeSequencedOrder(ApiProgramTest.trader(120));
		Map<String, Object> cancel = MANAGE.post(MAP, "/manage/orders/" + id + "/cancel", null);
		// CANCEL_BUY because the placed order was a buy.
		assertEquals("CANCEL_BUY", cancel.get("type"));
		assertEquals(id, ((Number) cancel.get("refOrderId")).longValue());
		assertEquals(10120, cancel.get("userId"));
	}

	@Test
	void spotAccountSnapshots() {
		// The underscores in the patterns are escaped so LIKE matches them literally rather than
		// as any single character.
		String like = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_name LIKE ?";
		MANAGE.post(MAP, "/manage/snapshot/now", Map.of("currency", "BTC"));
		MANAGE.post(MAP, "/manage/snapshot/daily", Map.of());
		// The now snapshot's table ends in _BTC and the daily one in _ALL.
		String now = query(like, "ex", "snapshot\\_spot\\_accounts\\_at\\_%\\_%\\_BTC");
		String daily = query(like, "ex", "snapshot\\_spot\\_accounts\\_at\\_%\\_ALL");
		assertEquals("21100.000000000000000000",
				query("SELECT balance FROM " + now + " WHERE userId = ? AND type = ?", 10121, "SPOT_AVAILABLE"));
		// The daily table holds all currencies, three rows for this user.
		assertEquals("3", query("SELECT COUNT(*) FROM " + daily + " WHERE userId = ?", 10121));
		MANAGE.post(MAP, "/manage/snapshot/delete", Map.of("table", now));
		MANAGE.post(MAP, "/manage/snapshot/delete", Map.of("table", daily));
		// After both deletes no snapshot table is left.
		assertNull(query(like, "ex", "snapshot\\_spot\\_accounts\\_%"));
	}

	@Test
	void depositAudit() {
		Map<String, Object> addr = UI.get(MAP, "/ui/users/10122/deposit/BTC/address", null);
		// BTC has no rule in the seed, so the default of 50 confirms applies:
		WALLET.post(MAP, "/wallet/deposits", InternalApiTest.depositMessage(addr, "BTC", "audit-10122", "3", 50, true));
		Map<String, Object> deposit = InternalApiTest.deposits(10122).get(0);
		// shouldAudit true holds the deposit for approval; audit/true then credits it, 21100 + 3 =
		// 21103.
		assertEquals("WAITING_FOR_APPROVAL", deposit.get("status"));
		MANAGE.post(MAP, "/manage/deposits/" + deposit.get("id") + "/audit/true", null);
		assertEquals("DEPOSITED", InternalApiTest.deposits(10122).get(0).get("status"));
		assertEquals(0, new BigDecimal("21103").compareTo(balance(10122, "BTC", "SPOT_AVAILABLE")));
	}

	@Test
	void withdrawCheckReviewAndAudit() {
		long reviewed = InternalApiTest.withdraw(10123, "1");
		long denied = InternalApiTest.withdraw(10124, "1");
		for (long id : List.of(reviewed, denied)) {
			// needReview true sends both requests to approval; one is reviewed and approved, the
			// other denied, which unfreezes its 1.001.
			MANAGE.post(MAP, "/manage/withdraws/" + id + "/check", Map.of("success", true, "needReview", true));
		}
		assertEquals("WAITING_FOR_APPROVAL", InternalApiTest.withdrawStatus(10123));
		MANAGE.post(MAP, "/manage/withdraws/" + reviewed + "/review", Map.of("approved", true));
		assertEquals("WAITING_FOR_WALLET", InternalApiTest.withdrawStatus(10123));
		MANAGE.post(MAP, "/manage/withdraws/" + denied + "/audit/false", null);
		assertEquals("DENIED", InternalApiTest.withdrawStatus(10124));
		assertEquals(0, balance(10124, "BTC", "SPOT_FROZEN").signum());
	}

	@Test
	void accountTransferFreezeUnfreezeOncePerUniqueId() throws Exception {
		Map<String, Object> transfer = Map.of("fromUserId", 10125, "toUserId", 10126, "currency", "ETH", "amount", "500",
				"flowType", "TRANSFER_BETWEEN", "description", "test");
		Map<String, Object> freeze = Map.of("userId", 10125, "currency", "ETH", "amount", "100", "flowType", "ADJUST");
		assertEquals(200, postWithUniqueId("/manage/accounts/transfer", transfer, "t-10125").statusCode());
		// The repeated uniqueId is refused with 400, and exists then reports it as seen.
		assertEquals(400, postWithUniqueId("/manage/accounts/transfer", transfer, "t-10125").statusCode());
		assertEquals(true, MANAGE.get(MAP, "/manage/exists", Map.of("uniqueId", "t-10125")).get("result"));
		assertEquals(200, postWithUniqueId("/manage/accounts/freeze", freeze, "f-10125").statusCode());
		assertEquals(0, new BigDecimal("100").compareTo(balance(10125, "ETH", "SPOT_FROZEN")));
		assertEquals(200, postWithUniqueId("/manage/accounts/unfreeze", freeze, "u-10125").statusCode());
		// A repeated unfreeze is refused in the same way.
		assertEquals(400, postWithUniqueId("/manage/accounts/unfreeze", freeze, "u-10125").statusCode());
		List<?> accounts = (List<?>) MANAGE.get(MAP, "/manage/users/10125/accounts/ETH", null).get("accounts");
		// 10125 had 500 moved out and its freeze undone, leaving 98000 available and 0 frozen; the
		// strings sort "0" first. 10126 gained the 500 and ends at 99000.
		assertEquals("0 98000", accounts.stream().map(a -> new BigDecimal(((Map<?, ?>) a).get("balance").toString())
				.stripTrailingZeros().toPlainString()).sorted().collect(Collectors.joining(" ")));
		assertEquals(0, new BigDecimal("99000").compareTo(balance(10126, "ETH", "SPOT_AVAILABLE")));
	}

	@Test
	void userEnableAndLevel() {
		MANAGE.post(MAP, "/manage/users/enable",
				Map.of("userId", 10127, "internal", true, "canSignin", true, "canTrade", false, "canWithdraw", false));
		MANAGE.post(MAP, "/manage/users/10127/levels/2", null);
		Map<String, Object> user = UI.get(MAP, "/ui/users/10127", null);
		assertEquals(List.of(true, false, 2), List.of(user.get("internal"), user.get("canTrade"), user.get("level")));
	}

	/**
	 * A request of the manage program signed with an API-UNIQUE-ID, which RestClient does not send.
	 */
	static HttpResponse<String> postWithUniqueId(String path, Object body, String uniqueId) throws Exception {
		String json = JsonUtil.writeJson(body);
		// The signed payload covers method, path, no query, key, uniqueId and the body; the same
		// json string is then sent, so the body matches what was signed.
		String payload = HttpUtil.buildPayload("POST", path, null, "ManageInternalKey", uniqueId, json);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ApiProgramTest.API + path))
				.header(HttpUtil.HEADER_API_KEY, "ManageInternalKey")
				.header(HttpUtil.HEADER_API_SIGNATURE, HashUtil.hmacSha256(payload, "ManageInternalSecret"))
				.header(HttpUtil.HEADER_API_UNIQUE_ID, uniqueId).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
