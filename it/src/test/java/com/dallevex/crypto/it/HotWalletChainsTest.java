package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.HotWalletTest.MAP;
import static com.dallevex.crypto.it.HotWalletTest.MANAGE;
import static com.dallevex.crypto.it.HotWalletTest.RULE_CONFIRMS;
import static com.dallevex.crypto.it.HotWalletTest.UI;
import static com.dallevex.crypto.it.HotWalletTest.depositAddress;
import static com.dallevex.crypto.it.HotWalletTest.depositStatus;
import static com.dallevex.crypto.it.HotWalletTest.node;
import static com.dallevex.crypto.it.HotWalletTest.pay;
import static com.dallevex.crypto.it.HotWalletTest.withdraw;
import static com.dallevex.crypto.it.InternalApiTest.balance;
import static com.dallevex.crypto.it.Programs.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The jobs of the HD hot wallet for LTC, BCH, USDT (Omni), QTUM, ETC and the ERC-20 token
 * CFC, run by the wallet started with those chains against the node and cold-wallet stand-ins.
 * Users 10700 + 10 * i + k for the i-th currency of CURRENCIES.
 */
class HotWalletChainsTest {

	static final List<String> CURRENCIES = List.of("LTC", "BCH", "USDT", "QTUM", "ETC", "CFC");

	static final String CFC_CONTRACT = "0x97dd6c78263aed33a28927243cc749952703b92f";

	static final Map<String, String> WITHDRAW_ADDRESSES = Map.of("LTC", "LKDxGDJq5fF4FohAB8zJH24mDDNiie7GdJ", "BCH",
			InternalApiTest.BTC_ADDRESS, "USDT", InternalApiTest.BTC_ADDRESS, "QTUM", "QLbz7JHiBTspS962RLKV8GndWFx9mouwqd",
			"ETC", "0x00000000000000000000000000000000000000e3", "CFC", "0x00000000000000000000000000000000000000e4");

	@BeforeAll
	static void startWallet() throws Exception {
		InternalApiTest.startApi();
		// BCH and ETC use the BTC and ETH addresses; QTUM gets the BTC xpub of the seed:
		List<String> names = InternalApiTest.names(MANAGE, "/manage/trades", "currencies");
		boolean created = false;
		for (String[] c : new String[][] { { "BCH", "BTC", "" }, { "ETC", "ETH", "" }, { "QTUM", "",
				"xpub6FNwEcVr6n9GHEwbyrStEFi3S894TAB3k28CrFvPhoCaDbgXvYcv1KyqruTVSnQjtEUkxKeMYvcncaEmdD94oQvLXc4JKQCdpeJGv3hPTi1" } }) {
			if (!names.contains(c[0])) {
				MANAGE.post(MAP, "/manage/currency/create", Map.of("name", c[0], "legal", false, "addressAliasTo", c[1],
						"xpubKey", c[2], "tokenContractAddress", "", "tokenIssuesOn", "", "meta", ""));
				created = true;
			}
		}
		if (created) {
			// the API loads the deposit rules of all currencies when it starts (then every 10 minutes):
			Programs.stop("api");
			Programs.start("api", 8001);
		}
		for (String currency : CURRENCIES) {
			MANAGE.post(MAP, "/manage/currency/" + currency + "/withdraw/rule", Map.of("withdrawDisabled", false,
					"minimumAmount", "0.1", "feeRate", "0", "minimumFee", "0.01", "maximumFee", "0.01"));
		}
		Programs.startStub("NodeStub", 8545);
		Programs.startStub("ColdWalletStub", 8016);
		// the wallet loads the currencies when it starts; BTC and ETH, which BCH, USDT and ETC need,
		// are enabled in its settings:
		Programs.stop("hd-hot-wallet");
		Programs.start("hd-hot-wallet", 8015, "--crypto.wallet.ltc.enabled=true", "--crypto.wallet.bch.enabled=true",
				"--crypto.wallet.usdt.enabled=true", "--crypto.wallet.qtum.enabled=true", "--crypto.wallet.etc.enabled=true");
	}

	@ParameterizedTest
	@ValueSource(strings = { "LTC", "BCH", "USDT", "QTUM", "ETC", "CFC" })
	void depositIsFoundReportedAndCredited(String currency) throws Exception {
		long user = user(currency, 0);
		BigDecimal before = balance(user, currency, "SPOT_AVAILABLE");
		pay(depositAddress(user, currency), currency, "1.5");
		await(() -> "PENDING".equals(depositStatus(user, currency)));
		node(currency, "stub_mine", RULE_CONFIRMS);
		await(() -> "DEPOSITED".equals(depositStatus(user, currency)));
		assertEquals(0, before.add(new BigDecimal("1.5")).compareTo(balance(user, currency, "SPOT_AVAILABLE")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "LTC", "BCH", "USDT", "QTUM", "ETC", "CFC" })
	void withdrawIsSignedBroadcastAndReported(String currency) throws Exception {
		long user = user(currency, 1);
		Map<String, Object> funds = depositAddress(user, currency);
		// the wallet pays the fees of token transfers in the chain's coin from the token's addresses:
		if (currency.equals("USDT") || currency.equals("CFC")) {
			node(currency.equals("USDT") ? "BTC" : "ETH", "stub_pay", funds.get("address"), "0.1");
		}
		pay(funds, currency, "10");
		node(currency, "stub_mine", RULE_CONFIRMS);
		await(() -> "DEPOSITED".equals(depositStatus(user, currency)));
		String path = "/ui/users/" + user + "/withdraw/";
		Object addressId = UI.post(MAP, path + "addresses", Map.of("currency", currency, "address",
				WITHDRAW_ADDRESSES.get(currency), "description", "")).get("id");
		Map<String, Object> request = UI.post(MAP, path + "requests", Map.of("currency", currency, "withdrawAddressId",
				addressId, "amount", "1"));
		MANAGE.post(MAP, "/manage/withdraws/" + request.get("id") + "/check", Map.of("success", true, "needReview", false));
		// mining on, as USDT is paid from the internal address once the deposit is swept there and
		// past the safe blocks:
		await(() -> {
			node(currency, "stub_mine", 1);
			return "DONE".equals(withdraw(user).get("status"));
		});
		boolean ethereum = currency.equals("ETC") || currency.equals("CFC");
		assertNotNull(node(currency, ethereum ? "eth_getTransactionByHash" : "getrawtransaction", withdraw(user).get("tx")));
	}

	static long user(String currency, int k) {
		return 10700 + 10 * CURRENCIES.indexOf(currency) + k;
	}
}
