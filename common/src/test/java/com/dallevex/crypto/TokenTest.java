/*
 * Checks that a Token keeps every field through encrypt and decrypt, and that decrypt refuses four
 * kinds of input with an ApiException: an expired token, a changed string, a different secret, and
 * a string that is no token.
 */
package com.dallevex.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class TokenTest {

	static final String SECRET = "tokenSecret";
	static final String KEY = "tokenKey";

	@Test
	void roundTrip() {
		long expiresAt = System.currentTimeMillis() + 60_000;
		String s = new Token(12345, true, false, expiresAt, Source.WEB).encrypt(SECRET, KEY);
		Token t = Token.decrypt(s, SECRET, KEY);
		assertEquals(12345, t.userId);
		assertEquals(true, t.canTrade);
		assertEquals(false, t.canWithdraw);
		assertEquals(expiresAt, t.expiresAt);
		assertEquals(Source.WEB, t.source);
	}

	@Test
	void expiredOrAlteredTokenIsRefused() {
		String expired = new Token(1, true, true, System.currentTimeMillis() - 1, Source.WEB).encrypt(SECRET, KEY);
		assertThrows(ApiException.class, () -> Token.decrypt(expired, SECRET, KEY));
		String s = new Token(1, true, true, System.currentTimeMillis() + 60_000, Source.WEB).encrypt(SECRET, KEY);
		// This swaps the first character so the string always differs from the encrypted one: an A
		// becomes B, and anything else becomes A.
		String altered = (s.charAt(0) == 'A' ? "B" : "A") + s.substring(1);
		assertThrows(ApiException.class, () -> Token.decrypt(altered, SECRET, KEY));
		assertThrows(ApiException.class, () -> Token.decrypt(s, "otherSecret", KEY));
		assertThrows(ApiException.class, () -> Token.decrypt("garbage", SECRET, KEY));
	}
}
