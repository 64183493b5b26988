/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, using a key from the
 * caller and an IV taken from the UTF-8 bytes of a string. Ciphertext travels as Base64, and both
 * directions share doCipher.
 */
package com.dallevex.crypto.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC with the 16-character IV given as text. Encrypted text is Base64.
 */
public class AESUtil {

	public static String encrypt(String plain, byte[] key, String iv) {
		byte[] data = doCipher(Cipher.ENCRYPT_MODE, key, iv, plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	public static String decrypt(String encrypted, byte[] key, String iv) {
		byte[] data = doCipher(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(encrypted));
		return new String(data, StandardCharsets.UTF_8);
	}

	static byte[] doCipher(int mode, byte[] key, String iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV string must encode to exactly 16 bytes. A 16-, 24- or 32-byte key selects
			// AES-128, 192 or 256, and any other length fails in init.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// A wrong key, IV or padding surfaces as IllegalArgumentException carrying the
			// provider's message.
			throw new IllegalArgumentException("AES failed: " + e.getMessage(), e);
		}
	}
}
