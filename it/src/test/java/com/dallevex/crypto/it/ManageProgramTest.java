/*
 * Drives the manage back office end to end over HTTP. Startup brings up the API programs, the UI
 * program and the manage program, then signs in one root Browser that most tests share. Each test
 * opens pages with get, submits forms with post and calls proxy actions with postJson. It then
 * checks the result in later page HTML, in a database through Programs.query, or in the manage
 * log. Each test works on its own seeded user ids, so the balance figures of one test are not
 * moved by another.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.InternalApiTest.MAP;
import static com.dallevex.crypto.it.Programs.query;
import static com.dallevex.crypto.it.UiProgramTest.Browser.hash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.util.JsonUtil;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the manage back office over HTTP as a browser does them (sign-in form with the
 * password hashed as the page does, the session cookie, pages, and proxy actions posted as JSON the
 * way the pages' scripts post them), with the API and UI programs running. Uses the seeded users
 * 10600 to 10619.
 */
class ManageProgramTest {

	/**
	 * location strips this base from absolute Location headers, so assertions compare bare paths.
	 */
	static final String MG = "http://127.0.0.1:8002";

	/**
	 * Programs.launch writes the manage program's output here; tests read it for the password sent
	 * to a new manager and for the scheduled finance audit lines.
	 */
	static final File LOG = new File(Programs.ROOT, "it/target/logs/manage.log");

	/**
	 * Signed in once in startManage and shared by the tests; signInAndOut uses its own Browser so
	 * that signing out leaves this session intact.
	 */
	static Browser root;

	@BeforeAll
	static void startManage() throws Exception {
		InternalApiTest.startApi();
		ApiProgramTest.startApi();
		// Programs.start returns at once for a module already started, so these programs start
		// once per JVM even when other test classes call it too.
		Programs.start("ui", 8000);
		Programs.start("manage", 8002);
		// signedIn asserts a 302 reply, so a failed root sign-in stops the whole class here.
		root = Browser.signedIn("root@localhost", "root_password");
	}

	@Test
	void signInAndOut() throws Exception {
		Browser browser = new Browser();
		// A wrong password re-renders the form with an error instead of redirecting; the right one
		// redirects to /, which a signed-in manager is sent on from to /user/.
		assertTrue(browser.signIn("root@localhost", "wrong").body().contains("Bad email or password."));
		assertEquals("/", location(browser.signIn("root@localhost", "root_password")));
		assertEquals("/user/", location(browser.get("/")));
		assertTrue(browser.get("/user/").body().contains("<a href=\"/manager/\">manager</a>"));
		// The sign-out reply clears the cookie (Max-Age=0 makes send drop the session), so /user/
		// then redirects to the sign-in page.
		browser.get("/signout");
		assertEquals("/signin", location(browser.get("/user/")));
	}

	@Test
	void managersPermissionsAndPassword() throws Exception {
		String email = "it-manager@example.com";
		assertEquals("/manager/", location(root.post("/manager/create", Map.of("email", email, "name", "It",
				"permissions", "user:r"))));
		String id = query("mg", "SELECT id FROM managers WHERE email = ?", email);
		assertTrue(root.get("/manager/").body().contains("<td>" + email + "</td><td>It</td><td>user:r</td>"));
		// The new manager's password is found only in the manage log, in the line written when it
		// is mailed; group 1 is the word after "send password".
		Matcher password = Pattern.compile("send password (\\w+) to mail " + email).matcher(Files.readString(LOG.toPath()));
		assertTrue(password.find());
		Browser manager = Browser.signedIn(email, password.group(1));
		assertEquals("/user/", location(manager.get("/")));
		assertEquals(403, manager.get("/order/").statusCode());
		// With only user:r, both a page and a proxy action outside that permission answer 403.
		assertEquals(403, manager.post("/proxy/api/users/10600/levels/1", Map.of()).statusCode());
		// its own password:
		assertTrue(manager.get("/profile").body().contains(email));
		// The profile form posts hashes as the page script does: each password is hashed with the
		// email, and the new one is sent twice for confirmation.
		assertEquals(200, manager.postJson("/profile", Map.of("email", email, "oldPassword",
				hash(email, password.group(1)), "newPassword1", hash(email, "new"), "newPassword2", hash(email, "new")))
				.statusCode());
		// Signing in with the new password proves the change took effect.
		manager = Browser.signedIn(email, "new");
		assertTrue(root.get("/manager/" + id + "/edit").body().contains("value=\"user:r\""));
		// The manager's existing session picks up the new permissions without signing in again, so
		// /order/ now answers 200 instead of 403.
		root.post("/manager/" + id + "/update", Map.of("name", "It", "permissions", "user:r,order:r"));
		assertEquals(200, manager.get("/order/").statusCode());
		// Deleting the manager ends its session, so its next page redirects to sign-in.
		root.post("/manager/" + id + "/delete", Map.of());
		assertEquals("/signin", location(manager.get("/user/")));
	}

	@Test
	void usersLevelsFlagsAndProfiles() throws Exception {
		String page = root.get("/user/?id=10600").body();
		// a seeded trader may sign in, trade and withdraw:
		assertTrue(page.contains("<td>bot600@example.com</td>")
				&& page.contains("name=\"canWithdraw\" value=\"true\" checked"));
		// Only canSignin and canTrade are posted; the reply shows canWithdraw false although the
		// page showed it checked, so a flag left out of the request ends up off.
		Map<String, Object> user = JsonUtil.readJson(root.postJson("/proxy/api/users/enable", Map.of("userId", "10600",
				"canSignin", "true", "canTrade", "true")).body(), MAP);
		assertEquals(List.of(true, false), List.of(user.get("canTrade"), user.get("canWithdraw")));
		root.postJson("/proxy/api/users/10600/levels/2", Map.of());
		// The lookup with a capital B still finds the user, and the level set through the proxy
		// shows in the form.
		assertTrue(root.get("/user/?email=Bot600@example.com").body().contains("name=\"level\" value=\"2\""));
		assertTrue(root.get("/proxy/ui/profile/bot600@example.com").body().contains("\"userId\":10600"));
	}

	@Test
	void accountsFlowsAndTransfers() throws Exception {
		// All eighteen decimal places of this amount come back unrounded in the checks below.
		root.postJson("/proxy/api/accounts/transfer", Map.of("fromUserId", "10601", "toUserId", "10602", "currency",
				"BTC", "amount", "5.123456789012345678", "flowType", "TRANSFER_BETWEEN", "description", "it-transfer"));
		// The same map is posted to unfreeze below, releasing exactly the amount frozen here.
		Map<String, Object> freeze = Map.of("userId", "10601", "currency", "BTC", "amount", "2", "flowType", "ADJUST");
		root.postJson("/proxy/api/accounts/freeze", freeze);
		String accounts = root.get("/proxy/api/users/10601/accounts/BTC").body();
		// The figures agree with a BTC balance of 21100 before the test: 21100 −
		// 5.123456789012345678 transferred − 2 frozen = 21092.876543210987654322 available.
		assertTrue(accounts.contains("\"SPOT_FROZEN\"") && accounts.contains("21092.876543210987654322"));
		assertTrue(root.get("/account/?userId=10601&type=SPOT_FROZEN").body().contains("<td>2.000000000000000000</td>"));
		root.postJson("/proxy/api/accounts/unfreeze", freeze);
		// The receiver gains the transfer: 21100 + 5.123456789012345678 =
		// 21105.123456789012345678.
		assertTrue(root.get("/account/?userId=10602&currency=BTC").body().contains("<td>21105.123456789012345678</td>"));
		assertTrue(root.get("/account/transfers?currency=BTC&type=TRANSFER_BETWEEN").body().contains("it-transfer"));
		assertEquals(200, root.get("/account/transfer_requests?fromUserId=10601").statusCode());
		assertTrue(root.get("/account/transfer").body().contains("/proxy/api/accounts/unfreeze"));
		// the asset reward of the flow browser:
		assertEquals("/account/?userId=10603", location(root.post("/transfer/to/10603",
				Map.of("currency", "BTC", "amount", "1", "description", "it-reward"))));
		assertTrue(root.get("/transfer/").body().contains("it-reward"));
		// Checked directly in the exchange database: 21100 + 1 rewarded = 21101, at 18 places.
		assertEquals("21101.000000000000000000", query("ex",
				"SELECT balance FROM spot_accounts WHERE currency = 'BTC' AND type = 'SPOT_AVAILABLE' AND userId = ?", 10603));
	}

	@Test
	void feesAndOrders() throws Exception {
		assertEquals("/fee/symbol", location(root.get("/fee/")));
		// Starting an hour ahead, the millisecond start time also makes the table row unique to
		// this run.
		long start = System.currentTimeMillis() + 3600_000L;
		root.postJson("/proxy/api/fee/user/create", Map.of("userId", "10604", "startTime", "" + start,
				"takerFeeRate", "0.0005", "makerFeeRate", "0.0002"));
		String row = "</td><td>10604</td><td>" + start + "</td>";
		// The id cell is captured by anchoring on the user and start-time cells that follow it.
		String id = find("<td>(\\d+)" + row, root.get("/fee/user").body());
		root.postJson("/proxy/api/fee/user/" + id + "/delete", Map.of());
		assertFalse(root.get("/fee/user").body().contains(row));
		assertEquals(200, root.get("/fee/level").statusCode());
		assertTrue(root.get("/fee/fees").body().contains("/proxy/api/fee/default"));
		assertTrue(root.get("/proxy/api/fee/default").body().contains("\"takerFeeRate\""));
		assertTrue(root.get("/fee/reports?feeCurrency=BTC").body().contains("Fee reports"));
		long order = ApiProgramTest.placeSequencedOrder(ApiProgramTest.trader(604));
		assertTrue(root.get("/order/?userId=10604").body().contains("<td>" + order + "</td>"));
		assertTrue(root.postJson("/proxy/api/orders/" + order + "/cancel", Map.of()).body().contains("\"CANCEL_BUY\""));
	}

	@Test
	void currenciesSymbolsAndBars() throws Exception {
		assertTrue(root.get("/currency/create").body().contains("<option>BTC</option>"));
		root.postJson("/proxy/api/currency/create", Map.of("name", "JPY", "legal", "true", "addressAliasTo", "",
				"xpubKey", "", "tokenIssuesOn", "", "tokenContractAddress", "", "tokenDecimals", "0", "meta", "{}"));
		assertTrue(root.get("/currency/").body().contains("<td>JPY</td><td>true</td>"));
		root.postJson("/proxy/api/currency/LTC/withdraw/rule", Map.of("minimumAmount", "0.5", "feeRate", "0.001",
				"minimumFee", "0.001", "maximumFee", "0.01"));
		assertTrue(root.get("/currency/LTC/withdraw/rule").body().contains("name=\"minimumAmount\" value=\"0.5"));
		// Sent as a raw JSON string, which postJson passes through unchanged; the reply counts the
		// rules saved, here one.
		String rules = "{\"rules\":[{\"amount\":\"0\",\"confirms\":\"6\"}]}";
		assertEquals("{\"rules\":1}", root.postJson("/proxy/api/currency/LTC/deposit/rules", rules).body());
		assertTrue(root.get("/currency/LTC/deposit/rules").body().contains("name=\"confirms\" value=\"6\""));
		long start = System.currentTimeMillis() + 7200_000L;
		Map<String, Object> symbol = Map.of("baseMinimum", "0.01", "quoteMinimum", "0.01", "startTime", "" + start,
				"endTime", "0", "meta", "{}");
		assertTrue(root.get("/symbol/create").body().contains("/proxy/api/symbol/create"));
		// Create and update share the common fields; only create adds type, names, scales and
		// ordering fields.
		Map<String, Object> create = new HashMap<>(symbol);
		create.putAll(Map.of("type", "SPOT", "baseName", "LTC", "baseScale", "4", "quoteName", "BTC", "quoteScale",
				"4", "sequenceIndex", "0", "displayOrder", "7"));
		root.postJson("/proxy/api/symbol/create", create);
		assertTrue(root.get("/symbol/").body().contains("/symbol/LTC_BTC/edit"));
		Map<String, Object> update = new HashMap<>(symbol);
		update.put("displayOrder", "8");
		// The update is posted to the edit form's action, so the test follows whatever URL the
		// page posts to.
		root.postJson(find("action=\"([^\"]+)\"", root.get("/symbol/LTC_BTC/edit").body()), update);
		assertTrue(root.get("/symbol/LTC_BTC/edit").body().contains("name=\"displayOrder\" value=\"8\""));
		assertTrue(root.get("/bar/?symbol=ETH_BTC&type=K_1_MIN").body().contains("<option selected>ETH_BTC</option>"));
	}

	@Test
	void blockchainDepositsAndWithdrawals() throws Exception {
		assertEquals("/blockchain/BTC/blocks", location(root.get("/blockchain/")));
		for (String page : List.of("blocks", "utxos", "accounts")) {
			assertEquals(200, root.get("/blockchain/BTC/" + page).statusCode());
		}
		// a deposit to audit, as the hot wallet records (under an id of its own) and reports it:
		Map<String, Object> addr = InternalApiTest.UI.get(MAP, "/ui/users/10605/deposit/BTC/address", null);
		Map<String, Object> message = InternalApiTest.depositMessage(addr, "BTC", "mg-10605", "2", 50, true);
		// The hot wallet's record is written directly into its database with the message's
		// bipIndex and encrypted address, so the report below matches a request waiting for
		// approval.
		query("hd", "INSERT INTO deposit_requests (id, createdAt, updatedAt, version, currency, bipIndex, encryptedToAddress,"
				+ " amount, shouldAudit, uniqueId, blockHash, blockHeight, status) VALUES (10605, 0, 0, 0, 'BTC', ?, ?, 2, 1,"
				+ " 'mg-10605', 'mg-block', 1, 'WAITING_FOR_APPROVAL')", message.get("bipIndex"), message.get("encryptedToAddress"));
		InternalApiTest.WALLET.post(MAP, "/wallet/deposits", message);
		String page = root.get("/deposit/BTC?blockHash=mg-block").body();
		assertTrue(page.contains("<td>" + addr.get("address") + "</td>"));
		// The audit URL is scraped from the page script, where it sits in single quotes with the
		// deposit id the back office assigned.
		root.postJson(find("'(/proxy/api/deposits/\\d+/audit/true)'", page), Map.of());
		assertEquals("DEPOSITED", InternalApiTest.deposits(10605).get(0).get("status"));
		// withdrawals: check and review one, deny the other
		long reviewed = InternalApiTest.withdraw(10606, "1");
		long denied = InternalApiTest.withdraw(10607, "1");
		assertEquals("/withdraw/BTC", location(root.get("/withdraw/")));
		assertTrue(root.get("/withdraw/BTC?waiting=true&userId=10606").body().contains("/withdraw/audit/" + reviewed));
		assertEquals(200, root.get("/withdraw/BTC?internal=true").statusCode());
		assertEquals(200, root.get("/withdraw/BTC?userId=10606&status=BROADCASTED").statusCode());
		assertTrue(root.get("/withdraw/audit/" + reviewed).body().contains("bot606@example.com"));
		// Both withdrawals pass the check with needReview true, so each then needs a manual
		// decision.
		for (long id : List.of(reviewed, denied)) {
			root.postJson("/proxy/api/withdraws/" + id + "/check", Map.of("success", "true", "needReview", "true"));
		}
		root.postJson("/proxy/api/withdraws/" + reviewed + "/review", Map.of("approved", "true", "errorCode", "",
				"errorMessage", ""));
		root.postJson("/proxy/api/withdraws/" + denied + "/audit/false", Map.of());
		// One string compares both statuses at once: the reviewed one moves on to the wallet and
		// the other is denied.
		assertEquals("WAITING_FOR_WALLET DENIED",
				InternalApiTest.withdrawStatus(10606) + " " + InternalApiTest.withdrawStatus(10607));
	}

	@Test
	void miningAndSnapshots() throws Exception {
		for (String page : List.of("/mining/", "/mining/report?feeCurrency=BTC", "/mining/status")) {
			assertEquals(200, root.get(page).statusCode());
		}
		root.postJson("/proxy/api/snapshot/now", Map.of("currency", "ETH"));
		// The console link in the page is HTML-escaped, so &amp; is turned back into & before it
		// is requested.
		String console = find("href=\"([^\"]+)\">SHOW TABLES", root.get("/snapshot/").body()).replace("&amp;", "&");
		String table = find("(snapshot_spot_accounts_at_\\w+_ETH)", root.get(console).body());
		String csv = root.get("/snapshot/" + table + "/download").body();
		assertTrue(csv.startsWith("id,userId,currency,type,balance,createdAt,updatedAt\n"));
		// Columns follow the header line: user 10608 holds 98500 ETH, at 18 places.
		assertTrue(csv.contains(",10608,ETH,SPOT_AVAILABLE,98500.000000000000000000,"));
		root.postJson("/proxy/api/snapshot/delete", Map.of("table", table));
		assertFalse(root.get(console).body().contains(table));
	}

	@Test
	void mailTemplatesThroughTheUi() throws Exception {
		assertTrue(root.get("/mail/create").body().contains("/proxy/ui/mail/create"));
		Map<String, Object> template = Map.of("type", "DEPOSIT_OK", "lang", "zh_TW", "mailSubject", "mg-subject",
				"mailBody", "body");
		root.postJson("/proxy/ui/mail/create", template);
		String id = find("<td>(\\d+)</td><td>DEPOSIT_OK</td><td>zh_TW</td><td>mg-subject</td>", root.get("/mail/").body());
		Map<String, Object> update = new HashMap<>(template);
		update.put("mailSubject", "mg-subject2");
		root.postJson(find("action=\"([^\"]+)\"", root.get("/mail/" + id + "/edit").body()), update);
		assertTrue(root.get("/mail/").body().contains("<td>mg-subject2</td>"));
		root.postJson("/proxy/ui/mail/" + id + "/delete", Map.of());
		assertFalse(root.get("/mail/").body().contains("mg-subject2"));
	}

	@Test
	void sqlConsoleOnEachDatabase() throws Exception {
		assertEquals("/database/query", location(root.get("/database/")));
		// Each query yields one expected cell; on hd, SELECT DATABASE() returns the database's own
		// name.
		Map<String, String> sqls = Map.of("ex", "SELECT id FROM users WHERE id = 10609", "ui",
				"SELECT email FROM user_profiles WHERE userId = 10609", "hd", "SELECT DATABASE()", "mg",
				"SELECT name FROM managers WHERE email = 'root@localhost'");
		Map<String, String> results = Map.of("ex", "10609", "ui", "bot609@example.com", "hd", "hd", "mg", "root");
		for (String db : sqls.keySet()) {
			// The console takes the SQL as Base64, which can contain +, / and =, so it is
			// URL-encoded as well.
			String sql = Base64.getEncoder().encodeToString(sqls.get(db).getBytes(StandardCharsets.UTF_8));
			// The db key is the failure message, since Map.of gives no fixed iteration order.
			assertTrue(root.get("/database/query?db=" + db + "&sql=" + URLEncoder.encode(sql, StandardCharsets.UTF_8))
					.body().contains("<td>" + results.get(db) + "</td>"), db);
		}
	}

	@Test
	void financeAuditRunsOnSchedule() throws Exception {
		// the first run comes a minute after the start
		for (int i = 0; i < 120 && !Files.readString(LOG.toPath()).contains("[finance] audit frozen accounts"); i++) {
			Thread.sleep(1000);
		}
		String log = Files.readString(LOG.toPath());
		assertTrue(log.contains("[finance] audit spot accounts all ok."));
		assertTrue(log.contains("[finance] audit frozen accounts all ok."));
	}

	static String location(HttpResponse<String> response) {
		// Throws NoSuchElementException when there is no Location header, so it is used only on
		// redirects; removing MG turns an absolute URL into a path.
		return response.headers().firstValue("Location").get().replace(MG, "");
	}

	static String find(String regex, String text) {
		// Fails with the regex as message when nothing matches; otherwise returns the first
		// capture group of the first match.
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex);
		return m.group(1);
	}

	/**
	 * A browser on the back office: sends the session cookie, which is Secure and so not sent over
	 * HTTP by a cookie manager, by hand; follows no redirects.
	 */
	static class Browser {

		/**
		 * newHttpClient uses the default redirect policy, which follows none, so redirects come
		 * back as 302 replies for location to read.
		 */
		final HttpClient client = HttpClient.newHttpClient();

		/**
		 * Null while signed out; send sets it from Set-Cookie and attaches it to every request.
		 */
		String session = null;

		static Browser signedIn(String email, String password) throws Exception {
			Browser browser = new Browser();
			assertEquals(302, browser.signIn(email, password).statusCode());
			return browser;
		}

		HttpResponse<String> signIn(String email, String password) throws Exception {
			// The field is passwd and carries the hash computed as the sign-in page does, not the
			// plain password.
			return post("/signin", Map.of("email", email, "passwd", hash(email, password)));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			if (session != null) {
				request.header("Cookie", "_mgsession_=" + session);
			}
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			for (String cookie : response.headers().allValues("Set-Cookie")) {
				if (cookie.startsWith("_mgsession_=")) {
					// substring(12) skips the 12 characters of "_mgsession_=" and stops at the
					// first ';', leaving only the value; a Max-Age=0 cookie is the server's
					// sign-out and clears it.
					session = cookie.contains("Max-Age=0") ? null : cookie.substring(12, cookie.indexOf(';'));
				}
			}
			return response;
		}

		HttpResponse<String> get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(MG + path)));
		}

		HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
			// Keys are sent as they are and only values are URL-encoded.
			String body = form.entrySet().stream()
					.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			return send(HttpRequest.newBuilder(URI.create(MG + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		/**
		 * As the pages' postJson: a JSON object (form fields as strings); fails unless the reply is
		 * 200.
		 */
		HttpResponse<String> postJson(String path, Object body) throws Exception {
			// A String is taken as ready JSON; any other body is serialized.
			String json = body instanceof String ? (String) body : JsonUtil.writeJson(body);
			HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(MG + path))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
			assertEquals(200, response.statusCode(), path + ": " + response.body());
			return response;
		}
	}
}
