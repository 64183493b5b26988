/*
 * Runs the HD hot wallet end to end for BTC and ETH. Each test gets a deposit address from the
 * API's /ui endpoints, moves coins with JSON-RPC calls to the node program on the currency's port
 * (stub_pay, stub_mine, stub_reorg), then polls the API or the hd and ex databases until the
 * wallet has acted. startWallet starts the API first, then the node and cold-wallet programs, and
 * the wallet last. The static helpers are shared with HotWalletChainsTest, which imports them.
 * Each test uses its own user, so its deposits and requests are the only ones that user has.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.InternalApiTest.balance;
import static com.dallevex.crypto.it.Programs.await;
import static com.dallevex.crypto.it.Programs.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The jobs of the HD hot wallet for BTC and ETH, run by the started wallet against the node
 * and cold-wallet stand-ins, with the API program running. Users 10400 + k for BTC and 10410 + k
 * for ETH.
 */
class HotWalletTest {

	/**
	 * The Jackson type that every JSON body here is read into; HotWalletChainsTest imports it too.
	 */
	static final TypeReference<Map<String, Object>> MAP = JsonUtil.TYPE_MAP_STRING_OBJECT;

	/**
	 * Reuses InternalApiTest's clients, so these calls are signed with the UI and manage internal
	 * key pairs.
	 */
	static final RestClient UI = InternalApiTest.UI;
	static final RestClient MANAGE = InternalApiTest.MANAGE;

	/**
	 * Confirmations of the default deposit rule (the seed has rules for the tokens only).
	 */
	static final int RULE_CONFIRMS = 50;

	@BeforeAll
	static void startWallet() throws Exception {
		// the API program with the BTC withdraw rule; ETH gets the one of ManageApiTest:
		InternalApiTest.startApi();
		// A fixed ETH fee: feeRate 0 with minimum and maximum both 0.01, so a 1 ETH withdraw costs
		// 1.01.
		MANAGE.post(MAP, "/manage/currency/ETH/withdraw/rule", Map.of("withdrawDisabled", false, "minimumAmount", "0.1",
				"feeRate", "0", "minimumFee", "0.01", "maximumFee", "0.01"));
		Programs.startStub("NodeStub", 8545);
		Programs.startStub("ColdWalletStub", 8016);
		// Started with no extra options, so only the chains its settings enable run;
		// HotWalletChainsTest restarts it with more.
		Programs.start("hd-hot-wallet", 8015);
	}

	@ParameterizedTest
	@ValueSource(strings = { "BTC", "ETH" })
	void addressesAreGeneratedAheadOfDepositAddresses(String currency) throws Exception {
		Map<String, Object> addr = depositAddress(user(currency, 0), currency);
		int bipIndex = (Integer) addr.get("bipIndex");
		// Passes once the hd table holds the API's address at that index and also a row 1000
		// indexes further on; hdAddress is null until such a row exists.
		await(() -> addr.get("address").equals(hdAddress(currency, bipIndex)) && hdAddress(currency, bipIndex + 1000) != null);
	}

	@ParameterizedTest
	@ValueSource(strings = { "BTC", "ETH" })
	void depositIsCreditedAfterTheRuleConfirms(String currency) throws Exception {
		long user = user(currency, 1);
		// Read before paying, so the final assert checks only the 1.5 credit: for example, 0
		// before must become 1.5.
		BigDecimal before = balance(user, currency, "SPOT_AVAILABLE");
		pay(depositAddress(user, currency), currency, "1.5");
		await(() -> "PENDING".equals(depositStatus(user, currency)));
		// pay already mined one block, so PENDING was reached; DEPOSITED needs the 50 confirms of
		// the default rule.
		node(currency, "stub_mine", RULE_CONFIRMS);
		await(() -> "DEPOSITED".equals(depositStatus(user, currency)));
		assertEquals(0, before.add(new BigDecimal("1.5")).compareTo(balance(user, currency, "SPOT_AVAILABLE")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "BTC", "ETH" })
	void reorganisedDepositIsCancelled(String currency) throws Exception {
		long user = user(currency, 2);
		pay(depositAddress(user, currency), currency, "0.7");
		await(() -> "PENDING".equals(depositStatus(user, currency)));
		// Reorganises the chain on the node by one block, the depth of the block that pay mined
		// the payment into.
		node(currency, "stub_reorg", 1);
		await(() -> "CANCELLED".equals(depositStatus(user, currency)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "BTC", "ETH" })
	void withdrawIsSignedBroadcastAndReportedWithItsFee(String currency) throws Exception {
		long user = user(currency, 3);
		// Safe blocks per chain; mining safe + 1 blocks puts the funds past them, e.g. 3 blocks
		// for BTC after pay's own block.
		int safe = currency.equals("BTC") ? 2 : 10;
		// funds of the hot wallet past the safe blocks, in two outputs, as the requests other tests
		// leave to the wallet may take one
		Map<String, Object> funds = depositAddress(user, currency);
		// This payment is not mined by itself; pay's stub_mine of 1 comes right after it.
		node(currency, "stub_pay", funds.get("address"), "10");
		pay(funds, currency, "10");
		node(currency, "stub_mine", safe + 1);
		// Only PENDING is awaited: safe + 1 blocks stay below the rule's 50, so the 10 paid is not
		// in before.
		await(() -> "PENDING".equals(depositStatus(user, currency)));
		BigDecimal before = balance(user, currency, "SPOT_AVAILABLE");
		String path = "/ui/users/" + user + "/withdraw/";
		Object addressId = UI.post(MAP, path + "addresses", Map.of("currency", currency, "address",
				currency.equals("BTC") ? InternalApiTest.BTC_ADDRESS : "0x00000000000000000000000000000000000000e2", "description", "")).get("id");
		Map<String, Object> request = UI.post(MAP, path + "requests", Map.of("currency", currency, "withdrawAddressId", addressId, "amount", "1"));
		// needReview false hands the request straight to the wallet with no review step.
		MANAGE.post(MAP, "/manage/withdraws/" + request.get("id") + "/check", Map.of("success", true, "needReview", false));
		await(() -> "DONE".equals(withdraw(user).get("status")));
		String tx = (String) withdraw(user).get("tx");
		assertNotNull(node(currency, currency.equals("BTC") ? "getrawtransaction" : "eth_getTransactionByHash", tx));
		assertEquals(0, balance(user, currency, "SPOT_FROZEN").signum());
		BigDecimal sent = new BigDecimal(request.get("withdrawFee").toString()).add(BigDecimal.ONE);
		// For BTC the rule from InternalApiTest gives a fee of 0.001 on 1 BTC, so available falls
		// by 1.001; for ETH by 1.01.
		assertEquals(0, before.subtract(sent).compareTo(balance(user, currency, "SPOT_AVAILABLE")));
		// mined, and the fee reported once past the safe blocks:
		node(currency, "stub_mine", safe + 2);
		// The fee row appears in ex only after the extra blocks; the await polls until the query
		// stops returning null.
		await(() -> query("ex", "SELECT feeAmount FROM withdraw_fees WHERE tx = ?", tx) != null);
		assertTrue(new BigDecimal(query("ex", "SELECT feeAmount FROM withdraw_fees WHERE tx = ?", tx)).signum() > 0);
	}

	static long user(String currency, int k) {
		// BTC users are 10400 + k and ETH users 10410 + k; this class uses k from 0 to 3.
		return 10400 + (currency.equals("BTC") ? 0 : 10) + k;
	}

	static Map<String, Object> depositAddress(long user, String currency) {
		return UI.get(MAP, "/ui/users/" + user + "/deposit/" + currency + "/address", null);
	}

	/**
	 * Pays the address from the node's faucet (USDT as Omni property 31, CFC as a transfer call of
	 * its contract) and mines the payment into a block.
	 */
	static void pay(Map<String, Object> addr, String currency, String amount) throws Exception {
		// An ArrayList because List.of is immutable: USDT appends property 31, CFC appends its
		// contract and 18, and other currencies append nothing.
		List<Object> params = new ArrayList<>(List.of(addr.get("address"), amount));
		params.addAll(currency.equals("USDT") ? List.of(31)
				: currency.equals("CFC") ? List.of(HotWalletChainsTest.CFC_CONTRACT, 18) : List.of());
		node(currency, "stub_pay", params.toArray());
		// One block, so the payment has one confirm; tests mine any further blocks themselves.
		node(currency, "stub_mine", 1);
	}

	/**
	 * The node stand-in's port of each currency's chain (USDT: the Omni port of the BTC chain).
	 */
	static final Map<String, Integer> PORTS = Map.of("BTC", 8332, "ETH", 8545, "LTC", 9332, "BCH", 8342, "USDT", 8338,
			"QTUM", 3889, "ETC", 8555, "CFC", 8545);

	/**
	 * Sends one JSON-RPC 2.0 request with Basic auth, using QTUM's own credentials; a currency
	 * missing from PORTS fails when its null port is unboxed.
	 */
	static Object node(String currency, String method, Object... params) throws Exception {
		int port = PORTS.get(currency);
		String user = currency.equals("QTUM") ? "qtum:qtum" : "bitcoin:bitcoin";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString(JsonUtil.writeJson(Map.of("jsonrpc", "2.0", "id", 1,
						"method", method, "params", List.of(params)))))
				.build();
		Map<String, Object> response = JsonUtil.readJson(
				HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body(), MAP);
		// A failing RPC fails the test here rather than handing back a null result.
		assertEquals(null, response.get("error"));
		return response.get("result");
	}

	@SuppressWarnings("unchecked")
	static String depositStatus(long user, String currency) {
		List<Map<String, Object>> deposits = (List<Map<String, Object>>) UI
				.get(MAP, "/ui/users/" + user + "/deposit/results", Map.of("currency", currency)).get("deposits");
		// Null while the user has no deposit, which keeps the awaits polling; only the first entry
		// is read.
		return deposits.isEmpty() ? null : (String) deposits.get(0).get("status");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> withdraw(long user) {
		// Throws IndexOutOfBoundsException if the user has no request yet.
		return ((List<Map<String, Object>>) UI.get(MAP, "/ui/users/" + user + "/withdraw/requests", null)
				.get("requests")).get(0);
	}

	static String hdAddress(String currency, int bipIndex) {
		return query("hd", "SELECT address FROM hd_hot_wallet_addresses WHERE currency = ? AND bipIndex = ?", currency, bipIndex);
	}
}
