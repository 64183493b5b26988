package com.dallevex.crypto.ui.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.WebUtils;

/**
 * The session cookie holds the encrypted Token. It has path "/" and no domain, so the notification
 * server on another port of the same host receives it too.
 */
public class CookieUtil {

	static final String SESSION_COOKIE_NAME = "_bitsession_";

	static final String REFERRER_COOKIE_NAME = "_referrer_";

	static final int REFERRER_COOKIE_MAX_AGE = 30 * 24 * 3600; // 30 days

	public static void setSessionCookie(HttpServletRequest request, HttpServletResponse response, String value) {
		// no max age: the token inside expires by itself and is renewed by UIFilter:
		response.addCookie(createCookie(SESSION_COOKIE_NAME, value, -1));
	}

	public static void deleteSessionCookie(HttpServletRequest request, HttpServletResponse response) {
		response.addCookie(createCookie(SESSION_COOKIE_NAME, "", 0));
	}

	public static void setReferrerCookie(HttpServletRequest request, HttpServletResponse response, String referrerCode) {
		response.addCookie(createCookie(REFERRER_COOKIE_NAME, referrerCode, REFERRER_COOKIE_MAX_AGE));
	}

	/**
	 * Returns the referrer code, or null when the cookie is absent.
	 */
	public static String getReferrerByCookie(HttpServletRequest request) {
		Cookie c = WebUtils.getCookie(request, REFERRER_COOKIE_NAME);
		return c == null ? null : c.getValue();
	}

	static Cookie createCookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setMaxAge(maxAge);
		return cookie;
	}
}
