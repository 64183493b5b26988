/*
 * Pebble template filter, registered as a Spring component, that turns a string into an HTML
 * anchor opening a block explorer page in a new tab. apply reads the currency and type arguments.
 * guessLink picks a builder for each currency. guessBTC or guessETH then append the value to an
 * explorer URL for an address, transaction or block.
 */
package com.dallevex.crypto.view.filter;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class SmartLinkFilter extends AbstractFilter {

	// 使用 filter: {{ tx.id | smartlink(currency, 'tx')
	final List<String> ARGUMENTS = Arrays.asList("currency", "type");

	@Override
	public String getName() {
		return "smartlink";
	}

	@Override
	public List<String> getArgumentNames() {
		return ARGUMENTS;
	}

	/**
	 * Non-string inputs are returned unchanged. For strings, both the URL and the displayed text
	 * are HTML-escaped before being joined into the anchor markup.
	 */
	public Object apply(Object input, Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) throws PebbleException {
		if (input == null) {
			return null;
		}
		if (input instanceof String) {
			String s = (String) input;
			String currency = (String) args.get("currency");
			String type = (String) args.get("type");
			String link = guessLink(currency, type, s);
			if (link != null) {
				return "<a target=\"_blank\" href=\"" + HtmlUtils.htmlEscape(link) + "\">" + HtmlUtils.htmlEscape(s) + "</a>";
			}
		}
		return input;
	}

	String guessLink(String currency, String type, String s) {
		// Switching on a null currency throws NullPointerException, so templates must pass one.
		// Unknown currencies still return a non-null javascript: link, which apply wraps like any
		// other.
		switch (currency) {
		case "ETH":
			return guessETH(type, s);
		case "BTC":
			return guessBTC(type, s);
		default:
			return "javascript:alert('unsupported currency: " + currency + "')";
		}
	}

	String guessBTC(String type, String s) {
		// Comparing the constant with equals lets a null type fall through to the alert link
		// instead of throwing.
		if ("address".equals(type)) {
			return "https://www.blockchain.com/btc/address/" + s;
		}
		if ("tx".equals(type)) {
			return "https://www.blockchain.com/btc/tx/" + s;
		}
		if ("block".equals(type)) {
			// a 64-character value is a block hash, anything else a block height
			if (s.length() == 64) {
				return "https://www.blockchain.com/btc/block/" + s;
			}
			return "https://www.blockchain.com/btc/block-height/" + s;
		}
		return "javascript:alert('unsupported type: " + type + "')";
	}

	String guessETH(String type, String s) {
		if ("address".equals(type)) {
			return "https://etherscan.io/address/" + s;
		}
		if ("tx".equals(type)) {
			return "https://etherscan.io/tx/" + s;
		}
		// Unlike guessBTC, any block value, hash or height, goes to the same path.
		if ("block".equals(type)) {
			return "https://etherscan.io/block/" + s;
		}
		return "javascript:alert('unsupported type: " + type + "')";
	}
}
