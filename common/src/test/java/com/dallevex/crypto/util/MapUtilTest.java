/*
 * Checks that MapUtil.of keeps a key whose value is null, so the map holds both pairs.
 */
package com.dallevex.crypto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class MapUtilTest {

	@Test
	void keepsNullValues() {
		Map<String, Object> map = MapUtil.of("error", "BAD_ARG", "message", null);
		assertTrue(map.containsKey("message"));
		assertEquals(2, map.size());
	}
}
