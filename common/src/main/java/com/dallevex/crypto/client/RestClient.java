/*
 * Sends signed JSON requests to another program's API and maps each response to a Java type. The
 * get and post overloads turn a Class or TypeReference into a Jackson JavaType, and all four end
 * in request. That method builds the query string, signs a payload built by HttpUtil.buildPayload
 * with HMAC-SHA256 of the secret, and sends it through one shared HttpClient. A 400 response is
 * parsed into an ApiException, any other non-200 code becomes an IllegalStateException, and an
 * empty 200 body gives null. Instances come from Builder, whose authenticate call supplies the key
 * and secret.
 */
package com.dallevex.crypto.client;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON client of another program's API, signing every request with an API key and secret the way
 * HttpUtil.parseSignature reads it. An error response of the API comes back as the same
 * ApiException; any other failure is an unchecked exception.
 */
public class RestClient {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final String endpoint;
	final String apiKey;
	final String apiSecret;
	final HttpClient httpClient;

	RestClient(String endpoint, String apiKey, String apiSecret) {
		this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		// HTTP/1.1 only: the servers are plain HTTP and need no upgrade attempt.
		this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(5)).build();
	}

	public <T> T get(Class<T> clazz, String path, Map<String, String> query) {
		return request(JsonUtil.OBJECT_MAPPER.constructType(clazz), "GET", path, query, null);
	}

	public <T> T get(TypeReference<T> ref, String path, Map<String, String> query) {
		return request(JsonUtil.OBJECT_MAPPER.constructType(ref), "GET", path, query, null);
	}

	/**
	 * A null body is sent as an empty string, so request still picks POST; only the get overloads
	 * pass a null body.
	 */
	public <T> T post(Class<T> clazz, String path, Object body) {
		return request(JsonUtil.OBJECT_MAPPER.constructType(clazz), "POST", path, null,
				body == null ? "" : JsonUtil.writeJson(body));
	}

	public <T> T post(TypeReference<T> ref, String path, Object body) {
		return request(JsonUtil.OBJECT_MAPPER.constructType(ref), "POST", path, null,
				body == null ? "" : JsonUtil.writeJson(body));
	}

	<T> T request(JavaType type, String method, String path, Map<String, String> query, String body) {
		// The same encoded string goes into both the signed payload and the URL, so what is signed
		// matches what is sent. A null or empty map gives null, which adds no "?". For example,
		// {"a": "x y"} gives "a=x+y".
		String queryString = query == null || query.isEmpty() ? null
				: query.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
						.collect(Collectors.joining("&"));
		String payload = HttpUtil.buildPayload(method, path, queryString, this.apiKey, null, body);
		HttpRequest.Builder builder = HttpRequest
				.newBuilder(URI.create(this.endpoint + path + (queryString == null ? "" : "?" + queryString)))
				.timeout(Duration.ofSeconds(30)).header(HttpUtil.HEADER_API_KEY, this.apiKey)
				.header(HttpUtil.HEADER_API_SIGNATURE, HashUtil.hmacSha256(payload, this.apiSecret));
		// The verb is chosen by whether a body is present, not by the method argument.
		if (body == null) {
			builder.GET();
		} else {
			builder.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		}
		HttpResponse<String> response;
		try {
			response = this.httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the stack still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		int code = response.statusCode();
		String json = response.body();
		// Only a 400 body is read as the API's error JSON.
		if (code == 400) {
			throw toApiException(json);
		}
		if (code != 200) {
			logger.warn("{} {} failed: HTTP {}", method, path, code);
			throw new IllegalStateException("Bad response: HTTP " + code + " from " + method + " " + path);
		}
		// An empty 200 body gives null instead of a Jackson parse error.
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return JsonUtil.OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads {"error": ..., "data": ..., "message": ...} as the API's filter writes it. An unknown
	 * error name becomes INTERNAL_SERVER_ERROR.
	 */
	static ApiException toApiException(String json) {
		Map<String, Object> map = JsonUtil.readJson(json, JsonUtil.TYPE_MAP_STRING_OBJECT);
		Object error = map.get("error");
		Object data = map.get("data");
		Object message = map.get("message");
		ApiError apiError;
		try {
			// A missing "error" key gives the string "null", which cannot be an enum constant
			// name, so it falls back as well.
			apiError = ApiError.valueOf(String.valueOf(error));
		} catch (IllegalArgumentException e) {
			apiError = ApiError.INTERNAL_SERVER_ERROR;
		}
		return new ApiException(apiError, data == null ? null : data.toString(),
				message == null ? apiError.name() : message.toString());
	}

	static String encode(String s) {
		// A null value is encoded as an empty string; URLEncoder writes a space as "+".
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/**
	 * Collects the endpoint and credentials; without authenticate, key and secret are null when
	 * build runs.
	 */
	public static class Builder {

		final String endpoint;
		String apiKey;
		String apiSecret;

		public Builder(String endpoint) {
			this.endpoint = endpoint;
		}

		public Builder authenticate(String apiKey, String apiSecret) {
			this.apiKey = apiKey;
			this.apiSecret = apiSecret;
			return this;
		}

		public RestClient build() {
			return new RestClient(this.endpoint, this.apiKey, this.apiSecret);
		}
	}
}
