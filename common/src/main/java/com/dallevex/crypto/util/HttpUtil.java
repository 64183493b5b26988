package com.dallevex.crypto.util;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ApiHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers on HTTP requests: the signature headers, the client address and plain GETs.
 */
public class HttpUtil {

	public static final String HEADER_API_KEY = "API-KEY";
	public static final String HEADER_API_SIGNATURE = "API-SIGNATURE";
	public static final String HEADER_API_UNIQUE_ID = "API-UNIQUE-ID";

	/**
	 * The text an API request is signed over: method, path, query, API key, unique id and body, one
	 * per line, with "" for a missing part. RestClient builds the same text on the sending side.
	 */
	public static String buildPayload(String method, String path, String query, String apiKey, String apiUniqueId,
			String body) {
		return String.join("\n", method, path, query == null ? "" : query, apiKey,
				apiUniqueId == null ? "" : apiUniqueId, body == null ? "" : body);
	}

	/**
	 * Reads the signature headers. Checking the signature against the key's secret is up to the
	 * caller, who knows the secret.
	 */
	public static ApiHeader parseSignature(HttpServletRequest request, String body) {
		String apiKey = request.getHeader(HEADER_API_KEY);
		if (apiKey == null || apiKey.isEmpty()) {
			throw new ApiException(ApiError.AUTH_APIKEY_INVALID, HEADER_API_KEY, "Missing header " + HEADER_API_KEY);
		}
		String apiSignature = request.getHeader(HEADER_API_SIGNATURE);
		if (apiSignature == null || apiSignature.isEmpty()) {
			throw new ApiException(ApiError.AUTH_SIGNATURE_INVALID, HEADER_API_SIGNATURE,
					"Missing header " + HEADER_API_SIGNATURE);
		}
		String apiUniqueId = request.getHeader(HEADER_API_UNIQUE_ID);
		String payload = buildPayload(request.getMethod(), request.getRequestURI(), request.getQueryString(), apiKey,
				apiUniqueId, body);
		return new ApiHeader(apiKey, apiSignature, apiUniqueId, payload);
	}

	/**
	 * The client address. Behind a proxy (the UI forwards API calls) it is the first address in
	 * X-Forwarded-For, or X-Real-IP.
	 */
	public static String getIPAddress(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && !ip.isEmpty()) {
			int pos = ip.indexOf(',');
			return (pos < 0 ? ip : ip.substring(0, pos)).trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (ip != null && !ip.isEmpty()) {
			return ip.trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * Without a location database the location is not known.
	 */
	public static String getIPLocation(HttpServletRequest request) {
		return "Unknown";
	}

	/**
	 * The Referer header's path and query, or "/" when there is none.
	 */
	public static String getReferer(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
		try {
			URI uri = new URI(referer == null ? "" : referer);
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
		} catch (URISyntaxException e) {
			return "/";
		}
	}

	/**
	 * GETs the URL and returns the body as UTF-8 text. Any failure, including a non-2xx status,
	 * throws UncheckedIOException.
	 */
	public static String wget(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			try (InputStream input = conn.getInputStream()) {
				return IOUtil.readAsString(input);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
