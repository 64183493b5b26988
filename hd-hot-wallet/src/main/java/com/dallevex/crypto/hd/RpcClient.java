package com.dallevex.crypto.hd;

import com.dallevex.crypto.util.JsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-RPC client of one blockchain node: posts the query as JSON, with basic auth when a username
 * is given (geth takes none), and reads the reply into the given response class.
 */
public class RpcClient {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final String endpoint;
	final String authorization;
	final HttpClient httpClient;

	public RpcClient(String endpoint, String username, String password) {
		this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
		this.authorization = username == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(5)).build();
	}

	public <T> T post(Class<T> clazz, String path, Object body) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(this.endpoint + path))
				.timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JsonUtil.writeJson(body), StandardCharsets.UTF_8));
		if (this.authorization != null) {
			builder.header("Authorization", this.authorization);
		}
		HttpResponse<String> response;
		try {
			response = this.httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		String json = response.body();
		// a node answers a failed call with HTTP 500 and the error in the body, which the response
		// class carries to checkAndGetResult():
		if (json == null || json.isEmpty()) {
			logger.warn("rpc {} failed: HTTP {}", this.endpoint, response.statusCode());
			throw new RpcException(response.statusCode(), "Bad response: HTTP " + response.statusCode());
		}
		return JsonUtil.readJson(json, clazz);
	}
}
