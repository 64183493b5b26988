package com.dallevex.crypto.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226) with 6 digits, as Google Authenticator shows them when the counter is the
 * 30-second time step.
 */
public class HotpUtil {

	public static String hotp(byte[] key, long counter) {
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// dynamic truncation:
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1_000_000);
	}
}
