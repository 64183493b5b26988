/*
 * Handles sign-in and sign-out. POST /signin checks the password through UserProfileService and,
 * when gaAuthService holds a GAAuth for the user, validates the ga code. On success it sets an
 * encrypted Token in the session cookie, records a sign-in log with IP and location, and queues a
 * SIGNIN_OK mail. It then redirects to next only when next is an acceptable local path. Any
 * exception re-renders the form with an error code. Sign-out deletes the session cookie.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.Source;
import com.dallevex.crypto.Token;
import com.dallevex.crypto.enums.MailType;
import com.dallevex.crypto.ui.model.GAAuth;
import com.dallevex.crypto.ui.model.SigninLog;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.ui.util.CookieUtil;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.MapUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SignInController extends AbstractMvcController {

	@Value("${crypto.ui.api.token-key}")
	String tokenKey;

	@Value("${crypto.ui.api.token-secret}")
	String tokenSecret;

	@GetMapping("/signin")
	public ModelAndView signin(HttpServletRequest request) {
		// A user who is already signed in skips the form and goes to the trade page.
		if (UserProfileContext.getCurrentUserProfile() != null) {
			return redirect("/spot/trade");
		}
		// The Referer is handed to the view as next, and the POST handler receives it back and
		// validates it as its redirect target.
		return prepareModelAndView("signin.html", MapUtil.of("email", "", "next", HttpUtil.getReferer(request)));
	}

	@PostMapping("/signin")
	public ModelAndView signIn(@RequestParam("email") String email, @RequestParam("passwd") String passwd,
			@RequestParam("ga") String ga, @RequestParam("next") String next, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			email = checkEmail(email);
			UserProfile userProfile = userProfileService.signin(email, passwd);
			GAAuth gaAuth = gaAuthService.fetchGAAuth(userProfile.userId);
			// The ga code is checked only for users with a stored GAAuth; for all other users the
			// password alone is enough.
			if (gaAuth != null) {
				if (!gaAuthService.validateGAAuth(gaAuth.secretKey, ga)) {
					return prepareModelAndView("signin.html",
							MapUtil.of("email", email, "error", ApiError.AUTH_GA_INVALID.name()));
				}
			}
			// The token allows trading but not withdrawal, and it expires 3600000 ms (one hour)
			// after it is issued.
			Token token = new Token(userProfile.userId, /* canTrade */ true, /* canWithdraw */ false,
					System.currentTimeMillis() + 3600000,
					/* source */ Source.WEB);
			String tokenStr = token.encrypt(tokenSecret, tokenKey);
			// The cookie is set before the log and mail steps, so an exception in those steps
			// reaches the catch blocks after the cookie has already been written.
			CookieUtil.setSessionCookie(request, response, tokenStr);
			// sign in ok:
			String ip = HttpUtil.getIPAddress(request);
			String location = HttpUtil.getIPLocation(request);
			SigninLog signinLog = userProfileService.createSigninLog(userProfile.userId, ip, location);
			// send mail:
			mailService.createMail(MailType.SIGNIN_OK, userProfile, MapUtil.of("signinLog", signinLog));
		} catch (ApiException e) {
			logger.warn("[Signin] sign in failed for " + e.getMessage(), e);
			// An ApiException keeps its own error code on the re-rendered form.
			return prepareModelAndView("signin.html", MapUtil.of("email", email, "error", e.error));
		} catch (Exception e) {
			logger.warn("[Signin] sign in failed for " + e.getMessage(), e);
			// Any other exception is shown as INTERNAL_SERVER_ERROR.
			return prepareModelAndView("signin.html",
					MapUtil.of("email", email, "error", ApiError.INTERNAL_SERVER_ERROR.name()));
		}
		logger.info("[signin] Signin ok. redirect to next: {}...", next);
		// next must be a local path. It has to start with "/", but not with "//" or "/\", which
		// browsers can treat as another host, and it must not point to the sign-in, sign-out,
		// register or redirect pages. For example, "//example.com" falls back to /spot/trade,
		// while "/spot/orders" is kept.
		if (next == null || next.isEmpty() || !next.startsWith("/") || next.startsWith("//")
				|| next.startsWith("/\\") || next.startsWith("/signin") || next.startsWith("/signout")
				|| next.startsWith("/register") || next.startsWith("/redirect")) {
			next = "/spot/trade";
		}
		return redirect(next);
	}

	@GetMapping("/signout")
	public String signout(HttpServletRequest request, HttpServletResponse response) {
		CookieUtil.deleteSessionCookie(request, response);
		return "redirect:/";
	}

	/**
	 * Holds the same four fields that signIn receives as separate request parameters.
	 */
	public static class SignInBean {
		public String email;
		public String passwd;
		public String ga;
		public String next;
	}
}
