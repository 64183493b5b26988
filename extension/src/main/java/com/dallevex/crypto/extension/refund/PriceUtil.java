package com.dallevex.crypto.extension.refund;

import com.dallevex.crypto.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;

/**
 * Reads the last prices the quotation service keeps in the redis map "prices".
 */
public class PriceUtil {

    /**
     * Returns symbol (e.g. "BTC_USDT") to close price. Each value in the map is the JSON array [t,
     * o, h, l, c, v] of the last 24 hours.
     */
    public static Map<String, Double> getPricesFromCache(RedissonClient redisClient) {
        RMap<String, String> prices = redisClient.getMap("prices");
        Map<String, Double> map = new HashMap<>();
        prices.readAllMap().forEach((symbol, json) -> {
            Number[] data = JsonUtil.readJson(json, Number[].class);
            map.put(symbol, data[4].doubleValue());
        });
        return map;
    }
}
