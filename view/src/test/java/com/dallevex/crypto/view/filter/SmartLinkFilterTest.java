/*
 * Checks that SmartLinkFilter turns a value into an explorer link chosen by currency and type, and
 * into an alert link for an unknown currency.
 */
package com.dallevex.crypto.view.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SmartLinkFilterTest {

	final SmartLinkFilter filter = new SmartLinkFilter();

	/**
	 * Currency and type are passed as the named filter arguments, with null for the template and
	 * context and 0 for the line number.
	 */
	String apply(String input, String currency, String type) throws Exception {
		return (String) filter.apply(input, Map.of("currency", currency, "type", type), null, null, 0);
	}

	@Test
	public void linksOfEthAndBtc() throws Exception {
		assertEquals("<a target=\"_blank\" href=\"https://etherscan.io/tx/0xab\">0xab</a>", apply("0xab", "ETH", "tx"));
		// A 64-character hash takes the BTC block path, while the decimal 100 below takes the
		// block-height path.
		String hash = "0".repeat(64);
		assertEquals("<a target=\"_blank\" href=\"https://www.blockchain.com/btc/block/" + hash + "\">" + hash + "</a>",
				apply(hash, "BTC", "block"));
		assertEquals("<a target=\"_blank\" href=\"https://www.blockchain.com/btc/block-height/100\">100</a>",
				apply("100", "BTC", "block"));
	}

	@Test
	public void unknownCurrencyAlerts() throws Exception {
		// The quotes around the alert text appear HTML-escaped as &#39; inside the href.
		assertEquals("<a target=\"_blank\" href=\"javascript:alert(&#39;unsupported currency: XRP&#39;)\">r1</a>",
				apply("r1", "XRP", "address"));
	}
}
