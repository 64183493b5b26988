/*
 * Runs a RestClient against an HttpServer on a free local port. The server copies each exchange
 * into a MockHttpServletRequest and keeps it as lastRequest. It answers 200 with a result map, or
 * 400 with the ApiException error response. The tests check that signed GET and POST calls pass,
 * and that the kept request fails verify once its body, query or path changes. They also check
 * that a 400 answer reaches the caller as an ApiException with the same error, data and message.
 */
package com.dallevex.crypto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ApiHeader;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * RestClient against a local server that checks signatures as the API filter does and answers
 * errors as the filter does: HTTP 400 with ApiException.toErrorResponse().
 */
public class RestClientTest {

	static final String KEY = "TestKey";
	static final String SECRET = "TestSecret";

	HttpServer server;
	/**
	 * The server's handler thread writes this and the test thread reads it, so it is volatile. It
	 * holds only the most recent request.
	 */
	volatile MockHttpServletRequest lastRequest;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which client() reads back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		MockHttpServletRequest request = new MockHttpServletRequest(exchange.getRequestMethod(),
				exchange.getRequestURI().getRawPath());
		request.setQueryString(exchange.getRequestURI().getRawQuery());
		// Only the first value of each header is copied.
		exchange.getRequestHeaders().forEach((name, values) -> request.addHeader(name, values.get(0)));
		request.setContent(exchange.getRequestBody().readAllBytes());
		lastRequest = request;
		Object result;
		int code = 200;
		try {
			if (!verify(request)) {
				throw new ApiException(ApiError.AUTH_SIGNATURE_INVALID, "API-SIGNATURE", "Invalid signature.");
			}
			result = MapUtil.of("result", true);
		} catch (ApiException e) {
			code = 400;
			result = e.toErrorResponse();
		}
		byte[] body = JsonUtil.writeJsonAsBytes(result);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static boolean verify(MockHttpServletRequest request) {
		// Only a POST body enters the signature check; any other method passes a null body to
		// parseSignature.
		String body = "POST".equals(request.getMethod()) ? new String(request.getContentAsByteArray(), StandardCharsets.UTF_8)
				: null;
		ApiHeader header = HttpUtil.parseSignature(request, body);
		// The request verifies only when the HMAC-SHA256 of the parsed payload under SECRET equals
		// the signature taken from the headers.
		return HashUtil.hmacSha256(header.payload.getBytes(StandardCharsets.UTF_8), SECRET).equals(header.apiSignature);
	}

	RestClient client(String secret) {
		return new RestClient.Builder("http://127.0.0.1:" + server.getAddress().getPort()).authenticate(KEY, secret)
				.build();
	}

	@Test
	void signedRequestsPassAndTamperedFail() {
		RestClient client = client(SECRET);
		// The value holds a space, an ampersand, an equals sign and a non-ASCII character, so
		// client and server must encode the query the same way for the signatures to match.
		Map<String, Boolean> r = client.get(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/ui/users/1", MapUtil.of("q", "a b&c=€"));
		assertEquals(Map.of("result", true), r);
		r = client.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/ui/users/1/apiKeys", MapUtil.of("description", "ключ"));
		assertEquals(Map.of("result", true), r);
		assertEquals(Map.of("result", true), client.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/wallet/x", null));
		// the same signature on an altered body, path or query must not pass:
		lastRequest.setContent("{\"description\":\"other\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(false, verify(lastRequest));
		client.get(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/ui/users/1", MapUtil.of("q", "1"));
		lastRequest.setQueryString("q=2");
		assertEquals(false, verify(lastRequest));
		lastRequest.setQueryString("q=1");
		lastRequest.setRequestURI("/ui/users/2");
		assertEquals(false, verify(lastRequest));
	}

	@Test
	void errorResponseBecomesSameApiException() {
		ApiException e = assertThrows(ApiException.class,
				() -> client("WrongSecret").get(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/ui/users/1", null));
		assertEquals(ApiError.AUTH_SIGNATURE_INVALID, e.error);
		assertEquals("API-SIGNATURE", e.data);
		assertEquals("Invalid signature.", e.getMessage());
	}
}
