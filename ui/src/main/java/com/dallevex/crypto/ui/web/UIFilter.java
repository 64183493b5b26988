/*
 * Front servlet filter for the web UI. For each request it decodes the encrypted session cookie
 * and renews it when it is close to expiry. It then either forwards /v1/ paths to the backend
 * through ProxyClient and copies the reply back, or puts the user's profile and translator into a
 * UserProfileContext for the rest of the chain. The cookie's encrypted value doubles as the
 * authorization sent to the proxy, and parsing happens before the branch so renewal applies on
 * both paths.
 */
package com.dallevex.crypto.ui.web;

import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.Token;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.ui.user.UserProfileService;
import com.dallevex.crypto.ui.util.CookieUtil;
import com.dallevex.crypto.ui.web.mvc.i18n.Translator;
import com.dallevex.crypto.ui.web.mvc.i18n.Translators;
import com.dallevex.crypto.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

class UIFilter implements Filter {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final ProxyClient proxyClient;
	final UserProfileService userProfileService;
	final String tokenKey;
	final String tokenSecret;
	final Translators translators;
	final CookieLocaleResolver localeResolver;

	UIFilter(ProxyClient proxyClient, UserProfileService userProfileService, String tokenKey, String tokenSecret,
			Translators translators, CookieLocaleResolver localeResolver) {
		this.proxyClient = proxyClient;
		this.userProfileService = userProfileService;
		this.tokenKey = tokenKey;
		this.tokenSecret = tokenSecret;
		this.translators = translators;
		this.localeResolver = localeResolver;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String path = request.getRequestURI();
		logger.info("[UI] {} {}", request.getMethod(), path);
		// UTF-8 and an HTML content type are set up front; for proxied paths, headers copied from
		// the API reply are set later with setHeader and so replace any header of the same name.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");

		AuthInfo auth = parseAuthInfoFromCookie(request, response);
		if (path.startsWith("/v1/")) {
			// proxy to api server:
			String ip = HttpUtil.getIPAddress(request);
			// Only POST bodies are read and forwarded; other methods send a null body.
			String body = "POST".equals(request.getMethod()) ? readBody(request) : null;
			// Without a valid session the proxy call carries a null authorization.
			ProxyClient.HttpResponse httpResponse = this.proxyClient.request(auth == null ? null : auth.authorization,
					ip, request.getMethod(), path, request.getQueryString(), body);
			response.setStatus(httpResponse.code);
			for (Map.Entry<String, String> entry : httpResponse.headers.entrySet()) {
				response.setHeader(entry.getKey(), entry.getValue());
			}
			if (httpResponse.body != null) {
				response.setIntHeader("Content-Length", httpResponse.body.length);
				OutputStream output = response.getOutputStream();
				output.write(httpResponse.body);
				output.flush();
			}
			// Proxied requests end here and never reach the rest of the filter chain.
			return;
		}
		UserProfile userProfile = auth == null ? null : this.userProfileService.getUserProfileByUserId(auth.userId);
		Locale locale = this.localeResolver.resolveLocale(request);
		Translator t = this.translators.getTranslator(locale);
		// Try-with-resources closes the context after the chain returns or throws; the profile is
		// null for anonymous requests.
		try (UserProfileContext ctx = new UserProfileContext(userProfile, t)) {
			// call origin filter:
			chain.doFilter(request, response);
		}
	}

	/**
	 * Reads the whole character stream in 256-char chunks until end of stream and returns it as
	 * one string.
	 */
	String readBody(HttpServletRequest request) throws IOException {
		StringBuilder sb = new StringBuilder(2048);
		char[] buffer = new char[256];
		for (BufferedReader reader = request.getReader();;) {
			int n = reader.read(buffer);
			if (n == -1) {
				break;
			}
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}

	AuthInfo parseAuthInfoFromCookie(HttpServletRequest req, HttpServletResponse resp) {
		String auth = findSessionCookie(req);
		if (auth == null) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("decode session cookie...");
		}
		Token token = null;
		// A token that fails to decrypt causes the cookie to be deleted and the request to be
		// treated as anonymous.
		try {
			token = Token.decrypt(auth, this.tokenSecret, this.tokenKey);
		} catch (ApiException e) {
			// invalid token, delete cookie:
			CookieUtil.deleteSessionCookie(req, resp);
		}
		if (token == null) {
			return null;
		}
		// Example: if expiresAt is ten minutes ahead, this gives 600_000 ms, which is below
		// 900_000. A new token with the same user, permissions and source, expiring 3_600_000 ms
		// from now, is then encrypted and set as the cookie, and the returned AuthInfo carries
		// this new string.
		long expires = token.expiresAt - System.currentTimeMillis();
		if (expires < 900_000) { // 15 minutes
			// less than 15 minutes left, renew token expired in 60 minutes:
			logger.info("renew session cookie...");
			token = new Token(token.userId, token.canTrade, token.canWithdraw, System.currentTimeMillis() + 3600_000,
					token.source);
			auth = token.encrypt(this.tokenSecret, this.tokenKey);
			CookieUtil.setSessionCookie(req, resp, auth);
		}
		return new AuthInfo(token.userId, auth);
	}

	/**
	 * Returns the value of the first cookie named _bitsession_, or null when there are no cookies
	 * or none matches.
	 */
	String findSessionCookie(HttpServletRequest req) {
		Cookie[] cs = req.getCookies();
		if (cs == null) {
			return null;
		}
		for (Cookie c : cs) {
			if ("_bitsession_".equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("init filter: " + getClass().getName());
	}

	@Override
	public void destroy() {
		logger.info("destroy filter: " + getClass().getName());
	}

	/**
	 * Pairs the user id from the decrypted token with the encrypted token string that is sent
	 * upstream as authorization.
	 */
	static class AuthInfo {
		long userId;
		String authorization;

		AuthInfo(long userId, String authorization) {
			this.userId = userId;
			this.authorization = authorization;
		}
	}

}
