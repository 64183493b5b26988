package com.dallevex.crypto.redis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import org.junit.jupiter.api.Test;

public class RedisCacheTest {

	@Test
	void topicMessageSplitsAsNotificationReadsIt() {
		String json = JsonUtil.writeJson(MapUtil.of("bids", new int[] { 1, 2 }, "asks", null));
		// split as the notification program does, which drops trailing empty strings:
		String[] ss = RedisCache.buildTopicMessage("snapshot", "BTC_USDT", 9, "", json).split("\\n");
		assertArrayEquals(new String[] { "snapshot", "BTC_USDT", "0000000000000000009", "", json }, ss);
		// later ids must compare greater as strings:
		String id10 = RedisCache.buildTopicMessage("snapshot", "BTC_USDT", 10, "BTC_USDT", json).split("\\n")[2];
		assertTrue(id10.compareTo(ss[2]) > 0);
	}
}
