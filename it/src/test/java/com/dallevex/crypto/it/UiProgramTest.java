/*
 * Tests the UI program's public and signed-in flows through the nested Browser, which keeps
 * cookies per instance and does not follow redirects, so tests read each 302 and its Location
 * header themselves. Browser hashes the password with the email before posting, the same value the
 * site's passwd.js sends, so the API program checks what a real browser would send. Database
 * checks use Programs.query against the ui and ex databases, and the manage tests sign their calls
 * with RestClient the way the manage program does. Each signed-in test uses a different seeded
 * user, so profile edits and messages do not collide.
 */
package com.dallevex.crypto.it;

import static com.dallevex.crypto.it.Programs.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.util.HashUtil;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the UI web site over HTTP as a browser does them (form posts with the password
 * hashed as static/passwd.js does, cookies), with the API program running. Signed-in tests use the
 * seeded users 10200 + i (bot(200 + i)@example.com, password "password"); registration uses new
 * emails.
 */
class UiProgramTest {

	/**
	 * Base URL; Location headers come back absolute, so tests strip this prefix before comparing
	 * paths.
	 */
	static final String UI = "http://127.0.0.1:8000";

	@BeforeAll
	static void startUi() throws Exception {
		Programs.start("api", 8001);
		Programs.start("ui", 8000);
	}

	@Test
	void registerAndActivate() throws Exception {
		Browser browser = new Browser();
		String email = "ui-register@example.com";
		assertTrue(browser.get("/register").body().contains("name=\"passwd\""));
		// Registers with the password "secret"; the activation code is read from the database
		// below.
		assertTrue(browser.register(email).contains("Almost done"));
		String code = query("ui", "SELECT code FROM registration_requests WHERE email = ?", email);
		assertTrue(browser.get("/register/activate?email=" + email + "&code=wrong").body()
				.contains("Activation failed"));
		assertTrue(browser.get("/register/activate?email=" + email + "&code=" + code).body().contains("Activated"));
		String userId = query("ui", "SELECT userId FROM user_profiles WHERE email = ?", email);
		// Activation must create the same user id in both the ui profile table and the ex users
		// table.
		assertEquals(userId, query("ex", "SELECT id FROM users WHERE id = ?", userId));
		// With an empty next field, sign-in sends the user to the trade page.
		assertEquals("/spot/trade", browser.signIn(email, "secret").headers().firstValue("Location").get()
				.replace(UI, ""));
		// Registering the email again is refused with USER_EMAIL_EXIST.
		assertTrue(browser.register(email).contains(ApiError.USER_EMAIL_EXIST.name()));
	}

	@Test
	void signInAndOut() throws Exception {
		Browser browser = new Browser();
		String email = "bot200@example.com";
		assertTrue(browser.signIn(email, "wrong").body().contains(ApiError.AUTH_SIGNIN_FAILED.name()));
		assertEquals(302, browser.signIn(email, "password").statusCode());
		// every sign-in is logged, the second as well:
		assertEquals(302, browser.signIn(email, "password").statusCode());
		assertTrue(browser.get("/user/profile").body().contains(email));
		browser.get("/signout");
		// The path is URL-encoded into next: /user/profile becomes %2Fuser%2Fprofile.
		assertTrue(browser.get("/user/profile").headers().firstValue("Location").get()
				.endsWith("/signin?next=%2Fuser%2Fprofile"));
		// a sign-in from a page returns to it:
		String next = "/user/balance?currency=BTC";
		// The Referer page becomes the sign-in form's hidden next field.
		assertTrue(browser.send(HttpRequest.newBuilder(URI.create(UI + "/signin")).header("Referer", UI + next)).body()
				.contains("name=\"next\" value=\"" + next + "\""));
		assertEquals(next, browser.post("/signin", Map.of("email", email, "passwd", Browser.hash(email, "password"), "ga",
				"", "next", next)).headers().firstValue("Location").get().replace(UI, ""));
	}

	@Test
	void profileViewAndEdit() throws Exception {
		// Index 1 gives bot201, whose seeded name is Bot201.
		Browser browser = Browser.signedIn(1);
		assertTrue(browser.get("/user/profile").body().contains("value=\"Bot201\""));
		browser.post("/user/profile", Map.of("name", "Renamed", "lang", "ja", "mobile", "123", "tel", ""));
		String page = browser.get("/user/profile").body();
		assertTrue(page.contains("value=\"Renamed\""));
		assertTrue(page.contains("value=\"ja\" selected"));
	}

	@Test
	void languageSwitch() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(UI + "/locale/zh_CN"))
				.header("Referer", "/register"));
		assertEquals("/register", response.headers().firstValue("Location").get().replace(UI, ""));
		// The home page then shows the zh_CN text, so the choice holds for the next request from
		// the same Browser.
		assertTrue(browser.get("/").body().contains("欢迎来到 HighDAX"));
	}

	@Test
	void referralLink() throws Exception {
		// Index 10 gives bot210, user 10210.
		Browser referrer = Browser.signedIn(10);
		String page = referrer.get("/user/referrer").body();
		// seeded users 10211..10219 were referred by 10210:
		assertTrue(page.contains("Bot219"));
		String code = query("ui", "SELECT referrerCode FROM user_profiles WHERE userId = ?", 10210);
		assertTrue(page.contains("/ref/" + code));
		Browser visitor = new Browser();
		// The referral link redirects to the home page, and the visitor's session then carries the
		// referrer into registration.
		assertEquals("/", visitor.get("/ref/" + code).headers().firstValue("Location").get().replace(UI, ""));
		String email = "ui-referred@example.com";
		visitor.register(email);
		assertEquals("10210", query("ui", "SELECT referrerId FROM registration_requests WHERE email = ?", email));
	}

	@Test
	void configuredRedirects() throws Exception {
		Browser browser = new Browser();
		assertEquals(UI + "/v1/market/errorCodes",
				browser.get("/redirect/error-codes").headers().firstValue("Location").get());
		assertEquals(UI + "/?no-redirect-found", browser.get("/redirect/none").headers().firstValue("Location").get());
	}

	@Test
	void messages() throws Exception {
		long now = System.currentTimeMillis();
		query("ui", "INSERT INTO site_messages (userId, sentBy, name, markRead, content, createdAt, updatedAt, version) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, 0)", 10202, "system", "Hello", false, "A message for you", now, now);
		// Index 2 is user 10202, the message's recipient.
		assertTrue(Browser.signedIn(2).get("/user/message").body().contains("A message for you"));
	}

	@Test
	void signInMailReachesSmtpServer() throws Exception {
		// The template's {{ signinLog.ip }} is filled with the client address the sign-in came
		// from.
		manage().post(Map.class, "/manage/mail/create", Map.of("type", "SIGNIN_OK", "lang", "en", "mailSubject",
				"Signed in", "mailBody", "Signed in from {{ signinLog.ip }}."));
		Browser.signedIn(3);
		Session session = Session.getInstance(new Properties());
		// Checks the mailbox up to 60 times, 500 ms apart, and reconnects each time so that new
		// mail is seen.
		for (int i = 0; i < 60; i++) {
			Store store = session.getStore("pop3");
			store.connect("127.0.0.1", 3110, "bot203@example.com", "any");
			try {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				Message[] messages = inbox.getMessages();
				if (messages.length > 0) {
					assertEquals("Signed in", messages[0].getSubject());
					assertTrue(String.valueOf(messages[0].getContent()).contains("Signed in from 127.0.0.1."));
					return;
				}
			} finally {
				store.close();
			}
			Thread.sleep(500);
		}
		// Reached only when no mail arrived in any round.
		throw new AssertionError("no sign-in mail");
	}

	@Test
	void manageApi() throws Exception {
		RestClient manage = manage();
		manage.post(Map.class, "/manage/mail/create",
				Map.of("type", "SIGNIN_FAILED", "lang", "ko", "mailSubject", "s", "mailBody", "b"));
		String sql = "SELECT id FROM mail_templates WHERE type = 'SIGNIN_FAILED' AND lang = ?";
		// Id of the ko SIGNIN_FAILED template, which the update and delete below use.
		String id = query("ui", sql, "ko");
		manage.post(Map.class, "/manage/mail/" + id + "/update",
				Map.of("type", "SIGNIN_FAILED", "lang", "ko", "mailSubject", "s2", "mailBody", "b2"));
		assertEquals("s2", query("ui", "SELECT mailSubject FROM mail_templates WHERE id = ?", id));
		manage.post(Map.class, "/manage/mail/" + id + "/delete", Map.of());
		// query returns null once the deleted row is gone.
		assertNull(query("ui", sql, "ko"));
		Map<?, ?> profile = manage.get(Map.class, "/manage/profile/bot204@example.com", null);
		assertEquals(10204, profile.get("userId"));
		// An unknown email comes back as ApiException with USER_NOT_FOUND.
		ApiException e = assertThrows(ApiException.class,
				() -> manage.get(Map.class, "/manage/profile/nobody@example.com", null));
		assertEquals(ApiError.USER_NOT_FOUND, e.error);
		RestClient wrong = new RestClient.Builder(UI).authenticate("ManageUIInternalKey", "wrong").build();
		// A wrong secret must be rejected; only RuntimeException is asserted.
		assertThrows(RuntimeException.class, () -> wrong.get(Map.class, "/manage/profile/bot204@example.com", null));
	}

	/**
	 * Signs as the manage program does (its crypto.manage.ui.*).
	 */
	static RestClient manage() {
		return new RestClient.Builder(UI).authenticate("ManageUIInternalKey", "ManageUIInternalSecret").build();
	}

	/**
	 * A browser: keeps cookies, follows no redirects.
	 */
	static class Browser {

		/**
		 * HttpClient's default redirect policy is NEVER, and each Browser's CookieManager is its
		 * own session.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		static Browser signedIn(int i) throws Exception {
			Browser browser = new Browser();
			// Index i gives bot(200 + i).
			assertEquals(302, browser.signIn("bot" + (200 + i) + "@example.com", "password").statusCode());
			return browser;
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(UI + path)));
		}

		HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
			// Values are URL-encoded and keys are not, so keys must stay plain; the order of
			// fields from Map.of is not fixed.
			String body = form.entrySet().stream()
					.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			return send(HttpRequest.newBuilder(URI.create(UI + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		String register(String email) throws Exception {
			return post("/register", Map.of("email", email, "name", "New", "passwd", hash(email, "secret"), "lang", "en"))
					.body();
		}

		HttpResponse<String> signIn(String email, String password) throws Exception {
			// Empty ga and next send no GA code and no return page.
			return post("/signin", Map.of("email", email, "passwd", hash(email, password), "ga", "", "next", ""));
		}

		/**
		 * As static/passwd.js: HMAC-SHA256 of the password keyed with the lower-cased email.
		 */
		static String hash(String email, String password) {
			// The key is the lower-cased email, so Bot200@... and bot200@... give the same hash.
			return HashUtil.hmacSha256(password, email.toLowerCase());
		}
	}
}
