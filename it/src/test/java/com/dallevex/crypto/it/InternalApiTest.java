/*
 * Calls the API program's internal endpoints as the UI, hot wallet and manage programs would,
 * through RestClient instances signed with their key pairs, and checks the effects by reading
 * balances back over /ui or straight from the ex database. startApi starts the API on 8001, sets
 * EncryptService's key in this JVM and posts a BTC withdraw rule; other test classes call it
 * before their own setup. The static helpers build requests (withdraw, approvedWithdraw,
 * depositMessage) and read state back (balance, deposits, withdrawStatus, systemBalance), and
 * HotWalletTest and ManageApiTest reuse them. Each test works on its own seeded trader, whose BTC
 * balance the asserts take to start at 21100.
 */
package com.dallevex.crypto.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal /ui and /wallet APIs of the API program, called as the UI and the hot wallet call
 * them (RestClient with their internal key pairs). Uses the seeded traders 10100 to 10119.
 */
class InternalApiTest {

	static final TypeReference<Map<String, Object>> MAP = JsonUtil.TYPE_MAP_STRING_OBJECT;

	/**
	 * Built once when the class loads; client points each one at ApiProgramTest.API.
	 */
	static final RestClient UI = client("UIInternalKey", "UIInternalSecret");
	static final RestClient WALLET = client("WalletInternalKey", "WalletInternalSecret");
	static final RestClient MANAGE = client("ManageInternalKey", "ManageInternalSecret");

	static final String BTC_ADDRESS = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2";

	@BeforeAll
	static void startApi() throws Exception {
		Programs.start("api", 8001);
		// the hot wallet encrypts with the key all programs share:
		Field key = EncryptService.class.getDeclaredField("AES_KEY");
		key.setAccessible(true);
		// set(null, ...) works because the field is static; encryptWithRefId in depositMessage
		// reads it in this JVM, so it must be set before any deposit message is built.
		key.set(null, "PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8));
		// withdraws need a rule, which the manage program sets:
		MANAGE.post(MAP, "/manage/currency/BTC/withdraw/rule", Map.of("withdrawDisabled", false, "minimumAmount",
				"0.01", "feeRate", "0.001", "minimumFee", "0.0005", "maximumFee", "0.01"));
	}

	@Test
	void createUserAndSetPermissionsAndLevel() {
		Map<String, Object> user = UI.post(MAP, "/ui/users",
				Map.of("canSignin", true, "canTrade", true, "canWithdraw", false, "referrerId", 0));
		assertEquals("TRADER", user.get("type"));
		String path = "/ui/users/" + user.get("id");
		// Posting to the user's own path replaces its three permission flags; the get below checks
		// that they and the level were stored.
		UI.post(MAP, path, Map.of("canSignin", true, "canTrade", false, "canWithdraw", true));
		assertEquals(3, UI.post(MAP, path + "/levels/3", null).get("level"));
		user = UI.get(MAP, path, null);
		assertEquals(List.of(false, true, 3), List.of(user.get("canTrade"), user.get("canWithdraw"), user.get("level")));
	}

	@Test
	void apiKeysCreateListDisableEnableDelete() {
		String path = "/ui/users/10100/apiKeys";
		// An empty ip; the returned pair signs a trader client for the public /v1 API.
		Map<String, Object> key = UI.post(MAP, path, Map.of("description", "bot", "ip", "", "canTrade", true));
		String apiKey = (String) key.get("apiKey");
		RestClient trader = new RestClient.Builder(ApiProgramTest.API).authenticate(apiKey, (String) key.get("apiSecret"))
				.build();
		// The listing masks each secret as 16 asterisks.
		assertEquals("****************", apiKeys(path).get(apiKey));
		// The disable call answers false and the enable call true; between them the trader's
		// signed call is refused with AUTH_APIKEY_DISABLED.
		assertEquals(false, UI.post(Boolean.class, path + "/" + apiKey + "/disable", null));
		ApiException e = assertThrows(ApiException.class, () -> trader.get(MAP, "/v1/user/accounts", null));
		assertEquals(ApiError.AUTH_APIKEY_DISABLED, e.error);
		assertEquals(true, UI.post(Boolean.class, path + "/" + apiKey + "/enable", null));
		assertTrue(trader.get(MAP, "/v1/user/accounts", null).containsKey("accounts"));
		UI.post(MAP, path + "/" + apiKey + "/delete", null);
		assertFalse(apiKeys(path).containsKey(apiKey));
	}

	@Test
	void accounts() {
		assertEquals(0, new BigDecimal("21100").compareTo(balance(10101, "BTC", "SPOT_AVAILABLE")));
		List<Map<String, Object>> eth = spotAccounts(10101, "ETH");
		// Every spot account returned for the ETH filter is in ETH and in no other currency.
		assertEquals(List.of("ETH"), eth.stream().map(a -> a.get("currency")).distinct().toList());
	}

	@Test
	void depositAddressFromXpubAndMaxIndex() {
		Map<String, Object> a = UI.get(MAP, "/ui/users/10102/deposit/BTC/address", null);
		Map<String, Object> b = UI.get(MAP, "/ui/users/10103/deposit/BTC/address", null);
		// A base58 address starting with 1, 26 to 34 characters in all.
		assertTrue(((String) a.get("address")).matches("1[1-9A-HJ-NP-Za-km-z]{25,33}"), a.toString());
		// Two requests in a row get consecutive indexes and different addresses.
		assertEquals((Integer) a.get("bipIndex") + 1, b.get("bipIndex"));
		assertFalse(a.get("address").equals(b.get("address")));
		// USDT shares the BTC addresses, and a second request gets the same one:
		assertEquals(a, UI.get(MAP, "/ui/users/10102/deposit/USDT/address", null));
		// The wallet's maxIndex equals the index handed out last, b's.
		assertEquals(b.get("bipIndex"), WALLET.get(MAP, "/wallet/deposits/BTC/addresses/maxIndex", null).get("max"));
		Map<String, Object> eth = UI.get(MAP, "/ui/users/10102/deposit/ETH/address", null);
		assertTrue(((String) eth.get("address")).matches("0x[0-9a-fA-F]{40}"), eth.toString());
	}

	@Test
	void depositRules() {
		// Map equality uses BigDecimal.equals, which compares scale, so the expected zero carries
		// 18 decimals.
		assertEquals(Map.of("rules", List.of(Map.of("amount", BigDecimal.ZERO.setScale(18), "confirms", 3))),
				UI.get(MAP, "/ui/deposit/USDT/rules", null));
	}

	@Test
	void depositNotificationCreditsOnceAndCancelReverses() {
		Map<String, Object> addr = UI.get(MAP, "/ui/users/10104/deposit/BTC/address", null);
		Map<String, Object> msg = depositMessage(addr, "USDT", "dep-10104", "12.5", 1, false);
		BigDecimal before = balance(10104, "USDT", "SPOT_AVAILABLE");
		// the seeded rule of USDT wants 3 confirms:
		assertEquals(false, WALLET.post(MAP, "/wallet/deposits", msg).get("success"));
		msg.put("confirms", 3);
		// The API resolves the user from the message's address and index.
		assertEquals(10104, WALLET.post(MAP, "/wallet/deposits", msg).get("userId"));
		// The same uniqueId again: the check below, a rise of only 12.5, shows it was credited
		// once.
		WALLET.post(MAP, "/wallet/deposits", msg);
		assertEquals(0, before.add(new BigDecimal("12.5")).compareTo(balance(10104, "USDT", "SPOT_AVAILABLE")));
		// CANCEL with the same uniqueId takes back the credit, so the balance returns to before.
		msg.put("action", "CANCEL");
		assertEquals(true, WALLET.post(MAP, "/wallet/deposits", msg).get("cancelled"));
		assertEquals(0, before.compareTo(balance(10104, "USDT", "SPOT_AVAILABLE")));
		assertEquals("CANCELLED", deposits(10104).get(0).get("status"));
	}

	@Test
	void withdrawAddressesAreValidated() {
		String path = "/ui/users/10105/withdraw/addresses";
		ApiException e = assertThrows(ApiException.class, () -> UI.post(MAP, path,
				Map.of("currency", "BTC", "address", BTC_ADDRESS.replace('2', '3'), "description", "bad")));
		assertEquals(ApiError.ADDRESS_INVALID, e.error);
		Object id = UI.post(MAP, path, Map.of("currency", "BTC", "address", BTC_ADDRESS, "description", "mine"))
				.get("id");
		assertEquals(BTC_ADDRESS, UI.get(MAP, path + "/" + id, null).get("address"));
		// One address when filtered by BTC; after the delete even the unfiltered list is empty.
		assertEquals(1, ((List<?>) UI.get(MAP, path, Map.of("currency", "BTC")).get("withdrawAddresses")).size());
		UI.post(MAP, path + "/" + id + "/delete", null);
		assertEquals(Map.of("withdrawAddresses", List.of()), UI.get(MAP, path, null));
	}

	@Test
	void withdrawRequestCreateListCancel() {
		assertEquals(false, ((Map<?, ?>) UI.get(MAP, "/ui/withdraw/rules", null).get("BTC")).get("withdrawDisabled"));
		long id = withdraw(10106, "1");
		// Frozen is the amount plus the 0.001 fee from startApi's rule.
		assertEquals(0, new BigDecimal("1.001").compareTo(balance(10106, "BTC", "SPOT_FROZEN")));
		List<?> requests = (List<?>) UI.get(MAP, "/ui/users/10106/withdraw/requests", null).get("requests");
		assertEquals("SUBMITTED", ((Map<?, ?>) requests.get(0)).get("status"));
		UI.post(MAP, "/ui/users/10106/withdraw/requests/" + id + "/cancel", null);
		// Cancelling unfreezes all of it, so available is back at 21100.
		assertEquals(0, balance(10106, "BTC", "SPOT_FROZEN").signum());
		assertEquals(0, new BigDecimal("21100").compareTo(balance(10106, "BTC", "SPOT_AVAILABLE")));
	}

	@Test
	void symbolsAndCurrenciesForRemoteSymbolLoader() {
		for (String path : List.of("/ui/trades", "/wallet/trades")) {
			RestClient client = path.startsWith("/ui") ? UI : WALLET;
			assertTrue(names(client, path, "symbols").contains("BTC_USDT"));
			Map<String, Object> btc = trades(client, path, "currencies").stream().filter(c -> c.get("name").equals("BTC"))
					.findFirst().get();
			// Both the /ui and the /wallet views carry the BTC xpub encrypted, with the prefix
			// "AES:".
			assertTrue(((String) btc.get("encryptedXpubKey")).startsWith("AES:"));
		}
	}

	@Test
	void walletProcessesWithdrawWithSuccess() {
		long id = approvedWithdraw(10107, "2");
		// Read before the withdraw; system user 106 is where the fee lands.
		BigDecimal fee = systemBalance(106, "BTC");
		Map<String, Object> request = walletWithdraw(id);
		// process claims the request for the wallet; result then reports the broadcast with its
		// tx.
		assertEquals(true, WALLET.post(MAP, "/wallet/withdraws/" + id + "/process", null).get("result"));
		WALLET.post(MAP, "/wallet/withdraws/" + id + "/result",
				Map.of("success", true, "encryptedToAddress", request.get("encryptedToAddress"), "tx", "ab12"));
		assertEquals("DONE", withdrawStatus(10107));
		assertEquals(0, balance(10107, "BTC", "SPOT_FROZEN").signum());
		// 21100 − 2 − 0.002 = 21097.998, and the 0.002 shows up on user 106.
		assertEquals(0, new BigDecimal("21097.998").compareTo(balance(10107, "BTC", "SPOT_AVAILABLE")));
		assertEquals(0, fee.add(new BigDecimal("0.002")).compareTo(systemBalance(106, "BTC")));
	}

	@Test
	void walletWithdrawFailureUnfreezes() {
		long id = approvedWithdraw(10108, "2");
		walletWithdraw(id);
		WALLET.post(MAP, "/wallet/withdraws/" + id + "/process", null);
		WALLET.post(MAP, "/wallet/withdraws/" + id + "/result",
				Map.of("success", false, "errorCode", "NODE", "errorMessage", "node down"));
		assertEquals("FAILED", withdrawStatus(10108));
		assertEquals(0, balance(10108, "BTC", "SPOT_FROZEN").signum());
		assertEquals(0, new BigDecimal("21100").compareTo(balance(10108, "BTC", "SPOT_AVAILABLE")));
	}

	@Test
	void withdrawTransactionFeeIsBookedOnce() {
		BigDecimal cost = systemBalance(107, "ETH");
		Map<String, Object> fee = Map.of("currency", "CFC", "feeCurrency", "ETH", "feeAmount", "0.0021", "uniqueId",
				"fee-tx-1", "blockHash", "00ff", "blockHeight", 7, "tx", "cd34");
		// The same uniqueId is posted twice; system user 107's ETH falls by 0.0021 only once.
		WALLET.post(MAP, "/wallet/withdraws/fee", fee);
		WALLET.post(MAP, "/wallet/withdraws/fee", fee);
		assertEquals(0, cost.subtract(new BigDecimal("0.0021")).compareTo(systemBalance(107, "ETH")));
	}

	static RestClient client(String key, String secret) {
		return new RestClient.Builder(ApiProgramTest.API).authenticate(key, secret).build();
	}

	/**
	 * A deposit message as the hot wallet sends it for the address of the given index.
	 */
	static Map<String, Object> depositMessage(Map<String, Object> addr, String currency, String uniqueId, String amount,
			int confirms, boolean audit) {
		// Cast to Integer since JSON small numbers arrive as Integer; a HashMap so tests can
		// overwrite confirms and action.
		int bipIndex = (Integer) addr.get("bipIndex");
		return new HashMap<>(Map.of("action", "DEPOSIT", "currency", currency, "shouldAudit", audit,
				"encryptedToAddress", EncryptService.encryptWithRefId(bipIndex, (String) addr.get("address")),
				"uniqueId", uniqueId, "amount", amount, "confirms", confirms, "bipIndex", bipIndex));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> trades(RestClient client, String path, String kind) {
		return (List<Map<String, Object>>) client.get(MAP, path, null).get(kind);
	}

	/**
	 * The names of the symbols or currencies a RemoteSymbolLoader reads from the path.
	 */
	static List<String> names(RestClient client, String path, String kind) {
		// Symbols become base_quote names such as BTC_USDT; currencies use their name field.
		return trades(client, path, kind).stream()
				.map(e -> kind.equals("symbols") ? e.get("baseName") + "_" + e.get("quoteName") : (String) e.get("name"))
				.collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> deposits(long userId) {
		return (List<Map<String, Object>>) UI.get(MAP, "/ui/users/" + userId + "/deposit/results", null).get("deposits");
	}

	/**
	 * A BTC withdraw request to BTC_ADDRESS, as the UI creates it; returns its id.
	 */
	static long withdraw(long userId, String amount) {
		String path = "/ui/users/" + userId + "/withdraw/";
		// Each call stores a new withdraw address for the user before creating the request.
		Object addressId = UI.post(MAP, path + "addresses", Map.of("currency", "BTC", "address", BTC_ADDRESS, "description", "")).get("id");
		// The id is read through Number, since JSON may give an Integer or a Long.
		return ((Number) UI.post(MAP, path + "requests",
				Map.of("currency", "BTC", "withdrawAddressId", addressId, "amount", amount)).get("id")).longValue();
	}

	/**
	 * A withdraw request that passed the manage program's check.
	 */
	static long approvedWithdraw(long userId, String amount) {
		long id = withdraw(userId, amount);
		// success true and no review move the request on to the wallet.
		MANAGE.post(MAP, "/manage/withdraws/" + id + "/check", Map.of("success", true, "needReview", false));
		return id;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> walletWithdraw(long id) {
		List<Map<String, Object>> requests = (List<Map<String, Object>>) WALLET
				.get(MAP, "/wallet/withdraws", Map.of("currency", "BTC")).get("requests");
		// Throws NoSuchElementException if the wallet's BTC list lacks the id.
		return requests.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().get();
	}

	static String withdrawStatus(long userId) {
		List<?> requests = (List<?>) UI.get(MAP, "/ui/users/" + userId + "/withdraw/requests", null).get("requests");
		return (String) ((Map<?, ?>) requests.get(0)).get("status");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> apiKeys(String path) {
		// Maps each listed apiKey to the secret as the listing shows it.
		Map<String, Object> keys = new HashMap<>();
		((List<Map<String, Object>>) UI.get(MAP, path, null).get("apiKeys"))
				.forEach(k -> keys.put((String) k.get("apiKey"), k.get("apiSecret")));
		return keys;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> spotAccounts(long userId, String currency) {
		return (List<Map<String, Object>>) UI.get(MAP, "/ui/users/" + userId + "/accounts", Map.of("currency", currency))
				.get("spotAccounts");
	}

	static BigDecimal balance(long userId, String currency, String type) {
		// The first account of that type, or zero if none; toString lets a balance sent as number
		// or string parse alike.
		return spotAccounts(userId, currency).stream().filter(a -> a.get("type").equals(type))
				.map(a -> new BigDecimal(a.get("balance").toString())).findFirst().orElse(BigDecimal.ZERO);
	}

	/**
	 * The available balance of a system user, whose accounts no API lists.
	 */
	static BigDecimal systemBalance(long userId, String currency) {
		String balance = query("SELECT balance FROM spot_accounts WHERE userId = ? AND currency = ? AND type = ?", userId,
				currency, "SPOT_AVAILABLE");
		// No row, for example a currency the user has no account in, reads as zero.
		return balance == null ? BigDecimal.ZERO : new BigDecimal(balance);
	}

	/**
	 * The first column of the first row in database ex, or null.
	 */
	static String query(String sql, Object... args) {
		return Programs.query("ex", sql, args);
	}
}
