package com.dallevex.crypto;

import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session token of a signed-in user. It travels as the session cookie and as the Authorization
 * header, so the text form is URL-safe: base64url(iv + AES ciphertext) + "." + HMAC-SHA256 hex.
 * The key encrypts and the secret signs; both must be the same in the UI, API and notification
 * programs.
 */
public class Token {

	public final long userId;
	public final boolean canTrade;
	public final boolean canWithdraw;
	public final long expiresAt;
	public final Source source;

	public Token(long userId, boolean canTrade, boolean canWithdraw, long expiresAt, Source source) {
		this.userId = userId;
		this.canTrade = canTrade;
		this.canWithdraw = canWithdraw;
		this.expiresAt = expiresAt;
		this.source = source;
	}

	public String encrypt(String secret, String key) {
		String plain = String.join(":", String.valueOf(this.userId), String.valueOf(this.canTrade),
				String.valueOf(this.canWithdraw), String.valueOf(this.expiresAt), this.source.name());
		byte[] iv = RandomUtil.createRandomBytes(16);
		byte[] data = ByteUtil.concat(iv, aes(Cipher.ENCRYPT_MODE, key, iv, plain.getBytes(StandardCharsets.UTF_8)));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data) + "." + HashUtil.hmacSha256(data, secret);
	}

	/**
	 * Throws ApiException for anything that is not a valid, unexpired token made with the same
	 * secret and key.
	 */
	public static Token decrypt(String s, String secret, String key) {
		Token token;
		try {
			int pos = s.indexOf('.');
			byte[] data = Base64.getUrlDecoder().decode(s.substring(0, pos));
			byte[] signature = s.substring(pos + 1).getBytes(StandardCharsets.UTF_8);
			// constant-time compare, so the signature cannot be guessed byte by byte:
			if (!MessageDigest.isEqual(signature, HashUtil.hmacSha256(data, secret).getBytes(StandardCharsets.UTF_8))) {
				throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED, null, "Invalid token.");
			}
			byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(data, 0, 16),
					Arrays.copyOfRange(data, 16, data.length));
			String[] ss = new String(plain, StandardCharsets.UTF_8).split(":");
			token = new Token(Long.parseLong(ss[0]), Boolean.parseBoolean(ss[1]), Boolean.parseBoolean(ss[2]),
					Long.parseLong(ss[3]), Source.valueOf(ss[4]));
		} catch (ApiException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED, null, "Invalid token.");
		}
		if (token.expiresAt < System.currentTimeMillis()) {
			throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED, null, "Token expired.");
		}
		return token;
	}

	/**
	 * The AES-256 key is the SHA-256 of the key setting, so a key of any length works.
	 */
	static byte[] aes(int mode, String key, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(HashUtil.sha256AsBytes(key.getBytes(StandardCharsets.UTF_8)), "AES"),
					new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
