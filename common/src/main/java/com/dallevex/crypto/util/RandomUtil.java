package com.dallevex.crypto.util;

import java.security.SecureRandom;

/**
 * Random values for keys, codes and trace ids.
 */
public class RandomUtil {

	static final SecureRandom RANDOM = new SecureRandom();

	static final String TRACE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

	/**
	 * The user id in hex, then the time and random characters, e.g. "1f-kx3b8s2q-4hd8a2pq", so
	 * logs of one user's requests can be found by prefix.
	 */
	public static String createTraceId(long userId) {
		return Long.toHexString(userId) + "-" + Long.toString(System.currentTimeMillis(), 36) + "-"
				+ createRandomString(TRACE_CHARS, 8);
	}

	public static String createRandomString(String chars, int length) {
		char[] cs = new char[length];
		for (int i = 0; i < length; i++) {
			cs[i] = chars.charAt(RANDOM.nextInt(chars.length()));
		}
		return new String(cs);
	}

	public static byte[] createRandomBytes(int length) {
		byte[] data = new byte[length];
		RANDOM.nextBytes(data);
		return data;
	}
}
