/*
 * Wraps SHA-256, RIPEMD-160, Keccak-256 and HMAC-SHA256 from the JDK and Bouncy Castle, returning
 * raw bytes or lowercase hex through ByteUtil. The checked GeneralSecurityException from the JDK
 * lookups becomes an unchecked IllegalStateException.
 */
package com.dallevex.crypto.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * Hash functions. Text results are lowercase hex.
 */
public class HashUtil {

	public static byte[] sha256AsBytes(byte[] input) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String sha256(byte[] input) {
		return ByteUtil.toHexString(sha256AsBytes(input));
	}

	public static byte[] ripeMd160AsBytes(byte[] input) {
		RIPEMD160Digest digest = new RIPEMD160Digest();
		digest.update(input, 0, input.length);
		// A RIPEMD-160 digest is always 20 bytes.
		byte[] out = new byte[20];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * Keccak-256 as Ethereum uses it, which differs from the standardized SHA3-256 in padding.
	 */
	public static byte[] keccakAsBytes(byte[] input) {
		KeccakDigest digest = new KeccakDigest(256);
		digest.update(input, 0, input.length);
		// The digest is created with 256 bits, so the output is 32 bytes.
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	public static String hmacSha256(byte[] data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The key is the UTF-8 bytes of the secret string, as RestClient passes its apiSecret.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return ByteUtil.toHexString(mac.doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hmacSha256(String data, String key) {
		// String data is hashed as its UTF-8 bytes.
		return hmacSha256(data.getBytes(StandardCharsets.UTF_8), key);
	}
}
