/*
 * Encrypts and decrypts strings with one configured AES key, in the form "AES:" plus a
 * 16-character IV plus ciphertext. The bean's init stores the key in a static field, so the static
 * methods throw until that has run. The IV is either random hex or a reference id in hex. It is
 * appended to the plaintext before encryption and checked after decryption.
 */
package com.dallevex.crypto.service;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiSecurityException;
import com.dallevex.crypto.util.AESUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EncryptService {

	@Value("${crypto.setting.aes-key}")
	String aesKey = null;

	static byte[] AES_KEY = null;

	@PostConstruct
	public void init() {
		// The key must be exactly 32 bytes in UTF-8, the AES-256 key size; otherwise startup
		// fails.
		if (aesKey == null || aesKey.getBytes(StandardCharsets.UTF_8).length != 32) {
			throw new IllegalArgumentException("Invalid setting: crypto.setting.aes-key");
		}
		AES_KEY = aesKey.getBytes(StandardCharsets.UTF_8);
	}

	static String doEncrypt(String iv, String plain) {
		if (AES_KEY == null) {
			throw new IllegalStateException("MUST init EncryptService first.");
		}
		if (plain == null) {
			throw new IllegalArgumentException("input string is null.");
		}
		// Appending the IV lets doDecrypt check the tail. For refId 255 the IV is
		// "00000000000000ff", and the output starts "AES:00000000000000ff".
		String enc = AESUtil.encrypt(plain + iv, AES_KEY, iv);
		return "AES:" + iv + enc;
	}

	static String doDecrypt(String iv, String encrypted) {
		if (AES_KEY == null) {
			throw new IllegalStateException("MUST init EncryptService first.");
		}
		String plain = AESUtil.decrypt(encrypted, AES_KEY, iv);
		if (!plain.endsWith(iv)) {
			throw new ApiSecurityException(ApiError.INTERNAL_SERVER_ERROR, "Invalid IV.");
		}
		// Strips the 16-character IV that doEncrypt appended.
		return plain.substring(0, plain.length() - 16);
	}

	public static String encrypt(String plain) {
		String iv = RandomUtil.createRandomString("0123456789abcdef", 16);
		return doEncrypt(iv, plain);
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null || !encrypted.startsWith("AES:") || encrypted.length() < 20) {
			throw new IllegalArgumentException("Not an AES-encrypted string.");
		}
		// Characters 4 to 19 hold the IV: after the 4-character "AES:" prefix come 16 IV
		// characters, 20 in all.
		String iv = encrypted.substring(4, 20);
		return doDecrypt(iv, encrypted.substring(20));
	}

	public static String encryptWithRefId(long refId, String plain) {
		return doEncrypt(String.format("%016x", refId), plain);
	}

	public static String decryptWithRefId(long refId, String encrypted) {
		if (encrypted == null || !encrypted.startsWith("AES:") || encrypted.length() < 20) {
			throw new IllegalArgumentException("Not an AES-encrypted string.");
		}
		String iv = encrypted.substring(4, 20);
		// Rejects ciphertext made for a different reference id before decrypting.
		if (!iv.equals(String.format("%016x", refId))) {
			throw new ApiSecurityException(ApiError.INTERNAL_SERVER_ERROR, "Invalid IV.");
		}
		return doDecrypt(iv, encrypted.substring(20));
	}
}
