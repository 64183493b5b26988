package com.dallevex.crypto.redis;

import com.dallevex.crypto.enums.BarType;

public class RedisCache {

	public static final String TOPIC_TICK = "topic_tick";
	public static final String TOPIC_BAR = "topic_bar";
	public static final String TOPIC_PRICES = "topic_prices";
	public static final String TOPIC_SNAPSHOT = "topic_snapshot";

	public static final String CACHE_KEY_DEPTH = "depth";
	public static final String CACHE_KEY_PRICES = "prices";

	public static final String CACHE_KEY_LAST_TICKS = "lastTicks";
	public static final String CACHE_KEY_ACCOUNTS = "accounts";

	public static final String CACHE_KEY_FEX = "fex";

	/**
	 * Joins symbol and enum constant name with an underscore, giving one key per symbol and bar
	 * type.
	 */
	public static String getBarSetName(String symbol, BarType barType) {
		return symbol + "_" + barType.name();
	}

	/**
	 * The message published to the "notification" topic: type, key, uniId, subscriber and JSON on
	 * five lines. The notification program drops a uniId not greater than the last one of the same
	 * key, comparing them as strings, so uniId is zero-padded to 19 digits. An empty subscriber
	 * means everyone, one with '_' a symbol, anything else a user id.
	 */
	public static String buildTopicMessage(String type, String key, long uniId, String subscriber, String json) {
		return type + "\n" + key + "\n" + String.format("%019d", uniId) + "\n" + (subscriber == null ? "" : subscriber)
				+ "\n" + json;
	}

	/**
	 * One key per currency, e.g. "BTC" gives "MINING_REMAIN_BTC".
	 */
	public static String getMiningCurrencyAmountKey(String currency) {
		return "MINING_REMAIN_" + currency;
	}
}
