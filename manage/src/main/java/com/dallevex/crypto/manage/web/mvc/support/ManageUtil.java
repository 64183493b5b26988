/*
 * Issues, checks and clears the manager session cookie. setSessionCookie encodes
 * "managerId:expiresAt:hash" in unpadded Base64url, where the hash comes from HashUtil.hmacSha256
 * over id, expiry and stored password, keyed by the manager's random value. parseSessionCookie
 * reverses these steps and returns null for a missing, malformed, expired or mismatched cookie. It
 * reissues a fresh one-hour cookie when less than fifteen minutes remain.
 */
package com.dallevex.crypto.manage.web.mvc.support;

import com.dallevex.crypto.manage.model.Manager;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.warpdb.WarpDb;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUtil {

	static final Logger logger = LoggerFactory.getLogger(ManageUtil.class);

	public static final String SESSION_COOKIE = "_mgsession_";

	// one hour:
	public static final int MAX_AGE = 3600;
	/**
	 * MAX_AGE in milliseconds (3600 * 1000 = 3,600,000), so the embedded expiry matches the
	 * browser lifetime.
	 */
	public static final long EXPIRES = 3600 * 1000;

	// if cookie will expire within this period, then just update cookie:
	public static final long RENEW_COOKIE = 15 * 60 * 1000;

	/**
	 * Anchored: two decimal fields and exactly 64 lowercase hex characters, the length of a hex
	 * SHA-256 digest.
	 */
	static final Pattern COOKIE_PATTERN = Pattern.compile("^(\\d+)\\:(\\d+)\\:([a-f0-9]{64})$");

	public static void setSessionCookie(HttpServletResponse response, Manager m, boolean httpsOnly) {
		// generate new cookie string:
		// managerId:expiresAt:signature
		long expiresAt = System.currentTimeMillis() + EXPIRES;
		String payload = createPayload(m, expiresAt);
		// Because the payload includes the password and the key is the random value, changing
		// either makes every issued cookie fail verification.
		String hash = HashUtil.hmacSha256(payload, m.random);
		String cookieStr = String.format("%s:%s:%s", m.id, expiresAt, hash);
		String b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(cookieStr.getBytes(StandardCharsets.UTF_8));
		Cookie cookie = new Cookie(SESSION_COOKIE, b64);
		cookie.setPath("/");
		cookie.setMaxAge(MAX_AGE);
		cookie.setHttpOnly(true);
		cookie.setSecure(httpsOnly);
		response.addCookie(cookie);
	}

	public static Manager parseSessionCookie(HttpServletRequest request, HttpServletResponse response, WarpDb db,
			boolean httpsOnly) {
		String cookieStr = getCookieStr(request);
		if (cookieStr == null) {
			return null;
		}
		String decoded = new String(Base64.getUrlDecoder().decode(cookieStr), StandardCharsets.UTF_8);
		Matcher matcher = COOKIE_PATTERN.matcher(decoded);
		if (!matcher.matches()) {
			return null;
		}
		long managerId = Long.parseLong(matcher.group(1));
		long expiresAt = Long.parseLong(matcher.group(2));
		String actualHash = matcher.group(3);
		// check expires:
		if (expiresAt < System.currentTimeMillis()) {
			return null;
		}
		// check hash:
		Manager m = db.get(Manager.class, managerId);
		// The hash is recomputed from the stored manager, so an altered id or expiry changes the
		// payload and fails the comparison.
		String payload = createPayload(m, expiresAt);
		String hash = HashUtil.hmacSha256(payload, m.random);
		if (!hash.equals(actualHash)) {
			return null;
		}
		// reset cookie if expires soon:
		if (expiresAt - System.currentTimeMillis() < RENEW_COOKIE) {
			// Example: 10 minutes left (600,000 < 900,000 ms) issues a new one-hour cookie; 20
			// minutes left keeps the old one.
			setSessionCookie(response, m, httpsOnly);
		}
		return m;
	}

	/**
	 * Shared by issuing and checking, so both sides must build exactly this string.
	 */
	static String createPayload(Manager m, long expiresAt) {
		return String.format("%s:%s:%s", m.id, expiresAt, m.passwd);
	}

	static String getCookieStr(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		// If several cookies share the name, the first one is used.
		for (Cookie cookie : cookies) {
			if (SESSION_COOKIE.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public static void deleteSessionCookie(HttpServletResponse response, boolean httpsOnly) {
		// Same name and path as the session cookie, so max-age 0 makes the browser drop it.
		Cookie cookie = new Cookie(SESSION_COOKIE, "-deleted-");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		cookie.setHttpOnly(true);
		cookie.setSecure(httpsOnly);
		response.addCookie(cookie);
	}

}
