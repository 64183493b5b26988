/*
 * Creates API keys and secrets and reads the owner's user id back out of a key.
 */
package com.dallevex.crypto.util;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

/**
 * API keys carry the owner's user id: 16 hex digits of the id, then 16 random hex digits.
 */
public class ApiKeyUtil {

	static final String HEX = "0123456789abcdef";
	static final String SECRET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static String generateApiKey(long userId) {
		// %016x zero-pads the id, so user 255 gives "00000000000000ff" followed by 16 random hex
		// digits, 32 characters in all.
		return String.format("%016x", userId) + RandomUtil.createRandomString(HEX, 16);
	}

	public static String generateApiSecret() {
		return RandomUtil.createRandomString(SECRET_CHARS, 32);
	}

	public static long extractUserIdFromApiKey(String apiKey) {
		if (apiKey == null || apiKey.length() != 32) {
			throw new ApiException(ApiError.AUTH_APIKEY_INVALID);
		}
		try {
			// Parsing as unsigned accepts any 16 hex digits, including ids with the top bit set
			// that parseLong would reject.
			return Long.parseUnsignedLong(apiKey.substring(0, 16), 16);
		} catch (NumberFormatException e) {
			throw new ApiException(ApiError.AUTH_APIKEY_INVALID);
		}
	}
}
