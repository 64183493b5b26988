/*
 * Tests the signed-in pages of the UI program with UiProgramTest's cookie-keeping Browser, after
 * InternalApiTest starts the API program with the settings these pages need. Each test signs in as
 * its own seeded user and then follows one page flow: it reads HTML, posts forms, or calls /v1
 * endpoints that the UI host forwards with the session. Results are checked in page text, in API
 * JSON or in the database. The GA flows share bindGA and totp, which work out the current code
 * from the secret the bind page shows.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.InternalApiTest.BTC_ADDRESS;
import static com.dallevex.crypto.it.InternalApiTest.MAP;
import static com.dallevex.crypto.it.InternalApiTest.UI;
import static com.dallevex.crypto.it.InternalApiTest.WALLET;
import static com.dallevex.crypto.it.ManageProgramTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.it.UiProgramTest.Browser;
import com.dallevex.crypto.util.HotpUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signed-in user's pages of the UI web site over HTTP as a browser uses them, with the API
 * program running (and the notification program for the depth updates). Uses the seeded users 10500
 * to 10509 (bot500@example.com ..., password "password").
 */
class UiPagesTest {

	@BeforeAll
	static void startPrograms() throws Exception {
		// the API program with the BTC withdraw rule (minimum 0.01) and the deposit encryption key:
		InternalApiTest.startApi();
		// Port 8000 is the address that UiProgramTest.UI, which Browser uses, points at.
		Programs.start("ui", 8000);
	}

	@Test
	void tradePagePlacesListsAndCancelsOrders() throws Exception {
		Browser browser = signedIn(10504);
		String page = browser.get("/spot/trade").body();
		// The page must hold the price field and the WebSocket URL of the notification program,
		// which depthUpdatesFromNotificationWebSocket starts on port 8006.
		assertTrue(page.contains("name=\"price\"") && page.contains("ws://127.0.0.1:8006/v1/market/notification"));
		// the order features the settings enable, as the API's:
		assertTrue(page.contains("name=\"triggerOn\"") && page.contains("name=\"trailingStop\"")
				&& page.contains("name=\"immediateOrCancel\""));
		// The hidden order feature is not enabled, so its field must be missing.
		assertFalse(page.contains("name=\"hidden\""));
		Map<String, Object> order = api(browser, "POST", "/v1/trade/orders",
				"{\"type\":\"BUY_LIMIT\",\"symbol\":\"BTC_USDT\",\"price\":\"10\",\"amount\":\"1\"}");
		long id = ((Number) order.get("id")).longValue();
		assertTrue(ApiProgramTest.ids(api(browser, "GET", "/v1/trade/orders/active?symbol=BTC_USDT", null)).contains(id));
		// Price 10 × amount 1 freezes 10 of the quote currency, which the accounts Map's toString
		// shows as frozen=10.0.
		assertTrue(api(browser, "GET", "/v1/user/accounts", null).toString().contains("frozen=10.0"));
		assertTrue(browser.get("/v1/market/depth/BTC_USDT").body().startsWith("{"));
		// cancellable once sequenced (the sequence program may not run):
		InternalApiTest.query("UPDATE orders SET status = 'SEQUENCED' WHERE id = ?", id);
		// Cancelling returns a new order whose type is CANCEL_BUY, the opposite kind of the
		// BUY_LIMIT.
		assertEquals("CANCEL_BUY", api(browser, "POST", "/v1/trade/orders/" + id + "/cancel", null).get("type"));
	}

	@Test
	void depthUpdatesFromNotificationWebSocket() throws Exception {
		Programs.start("notification", 8006);
		Browser browser = signedIn(10505);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// The socket is opened with the signed-in browser's client, so its session cookie makes
		// the server greet user 10505.
		WebSocket ws = NotificationTest.open(browser.client, received);
		assertEquals("{\"status\":\"connected as user 10505\"}", received.poll(10, TimeUnit.SECONDS));
		ws.sendText("{\"action\":\"subscribe\",\"symbol\":\"BTC_USDT\"}", true);
		assertEquals("{\"status\":\"subscribed\"}", received.poll(10, TimeUnit.SECONDS));
		// a depth snapshot as the match program publishes it (type, key, id, subscriber, JSON):
		new ProcessBuilder("redis-cli", "PUBLISH", "notification",
				"snapshot\nUiPagesTest\n1\nBTC_USDT\n{\"price\":10}").start().waitFor();
		// (skipping the snapshots a running match program may push meanwhile)
		String expected = "[\"topic_snapshot\",{\"price\":10}]";
		String message;
		// Other messages are dropped until the expected one arrives; after 10 s of silence poll
		// returns null and the assert below fails.
		do {
			message = received.poll(10, TimeUnit.SECONDS);
		} while (message != null && !message.equals(expected));
		assertEquals(expected, message);
		// The socket is closed and the close is awaited, so the connection does not stay open
		// after the test.
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	void balanceAndDepositPages() throws Exception {
		Browser browser = signedIn(10503);
		assertTrue(browser.get("/user/balance").body().contains("href=\"/user/deposit/BTC\""));
		// The accounts JSON, fetched through the UI host, must show the seeded available balance.
		assertTrue(browser.get("/v1/user/accounts").body().contains("\"available\":21100"));
		// The deposit address comes from the UI program's internal endpoint, through
		// InternalApiTest's client.
		Map<String, Object> addr = UI.get(MAP, "/ui/users/10503/deposit/BTC/address", null);
		// Posts a 2.5 BTC deposit with transaction id dep-10503 and 6 confirmations to the wallet
		// endpoint, for the page to list.
		WALLET.post(MAP, "/wallet/deposits", InternalApiTest.depositMessage(addr, "BTC", "dep-10503", "2.5", 6, false));
		String page = browser.get("/user/deposit/BTC").body();
		assertTrue(page.contains("Deposit address: " + addr.get("address")) && page.contains("dep-10503"), page);
		// pending until the rule's confirms are reached:
		assertTrue(page.contains("<td>2.500000000000000000</td><td>6/50</td><td>PENDING</td>"), page);
	}

	@Test
	void withdrawAddressRequestCancelAndLog() throws Exception {
		Browser browser = signedIn(10501);
		// The address page refuses to work until GA is bound.
		assertTrue(browser.get("/user/withdraw/BTC/address").body().contains("You must bind GA first."));
		String secret = bindGA(browser);
		HttpResponse<String> added = browser.post("/user/withdraw/BTC/address",
				Map.of("address", BTC_ADDRESS, "description", "mine", "code", totp(secret)));
		// 302 means the address was saved and the browser was sent on.
		assertEquals(302, added.statusCode());
		String form = browser.get("/user/withdraw/BTC/request").body();
		// Takes the option id for the new address from the request form.
		String addressId = find("<option value=\"(\\d+)\">" + BTC_ADDRESS, form);
		// 0.001 is below the 0.01 minimum set in startPrograms, so the form comes back with the
		// error.
		String refused = browser.post("/user/withdraw/BTC/request", Map.of("withdrawAddressId", addressId, "amount", "0.001"))
				.body();
		assertTrue(refused.contains("Withdraw amount must be at least 0.01"), refused);
		assertEquals(302, browser.post("/user/withdraw/BTC/request", Map.of("withdrawAddressId", addressId, "amount", "1"))
				.statusCode());
		String log = browser.get("/user/withdraw/BTC").body();
		// The log row for the 1 BTC request, with 0.001 in the next column and status SUBMITTED.
		assertTrue(log.contains("<td>1.000000000000000000</td><td>0.001000000000000000</td><td>SUBMITTED"), log);
		// The request id is read from the page's cancelWithdraw(...) call.
		String id = find("cancelWithdraw\\((\\d+)\\)", log);
		assertEquals("", browser.post("/user/withdraw/request/" + id + "/cancel", Map.of()).body());
		assertTrue(browser.get("/user/withdraw/BTC").body().contains("CANCELLED"));
	}

	@Test
	void googleAuthenticatorBindAndUnbind() throws Exception {
		Browser browser = signedIn(10500);
		String secret = bindGA(browser);
		// "12345x" has a letter in it, so it can never be a valid numeric code.
		String wrong = browser.post("/user/security/unbindGA", Map.of("code", "12345x")).body();
		assertTrue(wrong.contains("Invalid code."));
		assertTrue(browser.post("/user/security/unbindGA", Map.of("code", totp(secret))).body()
				.contains("Google Authenticator is unbound."));
		assertTrue(browser.get("/user/security").body().contains("Google Authenticator is not bound."));
	}

	@Test
	void apiKeysAddDisableEnableRemove() throws Exception {
		Browser browser = signedIn(10502);
		String secret = bindGA(browser);
		// The same code with a letter, so adding the key must fail.
		Map<String, String> form = Map.of("description", "bot", "ip", "", "canTrade", "true", "code", "12345x");
		assertTrue(browser.post("/user/api/add", form).body().contains("Invalid auth code."));
		String shown = browser.post("/user/api/add", Map.of("description", "bot", "ip", "", "canTrade", "true", "code",
				totp(secret))).body();
		// The key and secret appear in the add response, and the list page checked next must not
		// show the secret.
		String apiKey = find("API key: <code>(\\w+)</code>", shown);
		String apiSecret = find("API secret: <code>(\\w+)</code>", shown);
		assertFalse(browser.get("/user/api").body().contains(apiSecret));
		browser.post("/user/api/enable", Map.of("apiKey", apiKey, "enabled", "false"));
		// After disabling, the row's two flag cells read true then false; enabling it again flips
		// the second cell back.
		assertTrue(browser.get("/user/api").body().contains("<td>true</td><td>false</td>"));
		browser.post("/user/api/enable", Map.of("apiKey", apiKey, "enabled", "true"));
		assertTrue(browser.get("/user/api").body().contains("<td>true</td><td>true</td>"));
		browser.post("/user/api/remove", Map.of("apiKey", apiKey));
		assertFalse(browser.get("/user/api").body().contains(apiKey));
	}

	static Browser signedIn(long userId) throws Exception {
		Browser browser = new Browser();
		// For example, 10504 − 10000 = 504 gives bot504; 302 means sign-in worked.
		assertEquals(302, browser.signIn("bot" + (userId - 10000) + "@example.com", "password").statusCode());
		return browser;
	}

	/**
	 * Binds GA with a code from the shown secret, after a wrong code is refused; returns the secret.
	 */
	static String bindGA(Browser browser) throws Exception {
		// Opens the bind page before posting, as a browser would.
		browser.get("/user/security/bindGA");
		String refused = browser.post("/user/security/bindGA", Map.of("code", "12345x")).body();
		assertTrue(refused.contains("Invalid code."));
		// every bind page makes a new secret:
		String secret = find("secret=([A-Z2-7]+)", refused);
		assertTrue(browser.post("/user/security/bindGA", Map.of("code", totp(secret))).body()
				.contains("Google Authenticator is bound."));
		return secret;
	}

	/**
	 * The code an authenticator shows now for the secret (30-second steps).
	 */
	static String totp(String secret) {
		// The counter is milliseconds / 30000; at 90000 ms it is 3. A call near a step boundary
		// can get a code the server has already moved past.
		return HotpUtil.hotp(new Base32().decode(secret), System.currentTimeMillis() / 30000);
	}

	/**
	 * A /v1 call through the UI host, which forwards it with the session.
	 */
	static Map<String, Object> api(Browser browser, String method, String path, String json) throws Exception {
		// Sent as JSON through the UI host; a null json sends no body, as the GET and cancel calls
		// need.
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(UiProgramTest.UI + path))
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
		// Any status other than 200 fails the test, with the response body as the message.
		assertEquals(200, response.statusCode(), response.body());
		return JsonUtil.readJson(response.body(), MAP);
	}
}
