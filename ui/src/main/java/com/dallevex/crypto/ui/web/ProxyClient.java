package com.dallevex.crypto.ui.web;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the browser's /v1/ calls to the API server, authorized by the session token instead of
 * an API key. Error statuses are returned like any other response.
 */
public class ProxyClient {

	final String endpoint;
	final HttpClient httpClient;

	ProxyClient(String endpoint) {
		this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
		this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(5)).build();
	}

	/**
	 * The client's IP goes in X-Forwarded-For, where HttpUtil.getIPAddress reads it.
	 */
	public HttpResponse request(String authorization, String ip, String method, String path, String query,
			String body) throws IOException {
		HttpRequest.Builder builder = HttpRequest
				.newBuilder(URI.create(this.endpoint + path + (query == null ? "" : "?" + query)))
				.timeout(Duration.ofSeconds(30)).header("X-Forwarded-For", ip);
		if (authorization != null) {
			builder.header("Authorization", authorization);
		}
		if (body == null) {
			builder.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			builder.header("Content-Type", "application/json").method(method,
					HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		}
		java.net.http.HttpResponse<byte[]> response;
		try {
			response = this.httpClient.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// only the content type is passed on: UIFilter copies every header and sets the length
		// itself.
		Map<String, String> headers = new HashMap<>();
		response.headers().firstValue("Content-Type").ifPresent(value -> headers.put("Content-Type", value));
		return new HttpResponse(response.statusCode(), headers, response.body());
	}

	public static class HttpResponse {

		public final int code;
		public final Map<String, String> headers;
		public final byte[] body;

		HttpResponse(int code, Map<String, String> headers, byte[] body) {
			this.code = code;
			this.headers = headers;
			this.body = body;
		}
	}

	public static class Builder {

		final String endpoint;

		public Builder(String endpoint) {
			this.endpoint = endpoint;
		}

		public ProxyClient build() {
			return new ProxyClient(this.endpoint);
		}
	}
}
