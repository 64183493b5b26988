/*
 * Runs two-step email registration. GET /register shows the form with the referrer from the
 * cookie. POST /register rejects emails that already have a profile and reuses an unexpired
 * pending request; otherwise it stores a new request with the referrer's user id and builds an
 * activation URL holding the email and the request code. GET /register/activate succeeds only when
 * that code matches an unexpired request, and then creates the user and deletes the request.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.ui.model.RegistrationRequest;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.util.CookieUtil;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;
import com.dallevex.crypto.util.MapUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RegisterController extends AbstractMvcController {

	@GetMapping(value = "/register")
	public ModelAndView register(HttpServletRequest request) {
		String referrer = CookieUtil.getReferrerByCookie(request);
		return prepareModelAndView("register/register.html", "referrer", referrer);
	}

	@PostMapping(value = "/register")
	public ModelAndView doRegister(@RequestParam("email") String email, @RequestParam("name") String name,
			@RequestParam("passwd") String passwd, @RequestParam("lang") String lang, HttpServletRequest request)
			throws IOException {
		// Every lookup after this point uses the value returned by checkEmail, not the raw
		// parameter.
		email = checkEmail(email);
		logger.info("user {}/{} is registering...", name, email);
		if (userProfileService.fetchUserProfileByEmail(email) != null) {
			// user exist:
			return new ModelAndView("register/almost_done.html",
					MapUtil.of("email", email, "name", name, "error", ApiError.USER_EMAIL_EXIST));
		}
		// check if registration request exist:
		RegistrationRequest rr = userProfileService.fetchRegistrationRequest(email);
		// a valid request was already made:
		if (rr != null && !rr.isExpired()) {
			// No new request is created while one is still valid, so the code in any earlier
			// activation URL stays usable.
			return new ModelAndView("register/requested.html", "email", email);
		}
		long referrerId = userProfileService.getUserIdByReferrer(CookieUtil.getReferrerByCookie(request));
		// LangType.valueOf throws IllegalArgumentException unless lang exactly matches a constant
		// name.
		rr = userProfileService.createRegistrationRequest(email, name, passwd, LangType.valueOf(lang), referrerId);
		String url = "https://" + request.getServerName() + "/register/activate?email="
				+ URLEncoder.encode(email, "UTF-8") + "&code=" + rr.code;
		// The URL is only written to the log here; the view gets its email and name from the
		// stored request.
		logger.info("send to {} with activation url {}", email, url);
		return new ModelAndView("register/almost_done.html", MapUtil.of("email", rr.email, "name", rr.name));
	}

	@GetMapping(value = "/register/activate")
	public ModelAndView doActivate(@RequestParam("email") String email, @RequestParam("code") String code) {
		// An already activated account is sent to sign-in, so a repeated click on the link does
		// not show a failure.
		if (userProfileService.fetchUserProfileByEmail(email) != null) {
			// user exist:
			return new ModelAndView("redirect:/signin");
		}
		RegistrationRequest rr = userProfileService.fetchRegistrationRequest(email);
		// Activation fails if the request is missing, if it has expired, or if its code differs
		// from the one in the link.
		if (rr == null || rr.isExpired() || (!rr.code.equals(code))) {
			return new ModelAndView("register/activate_failed.html", MapUtil.of("email", email));
		}
		// activation ok:
		UserProfile profile = userProfileService.createUser(rr);
		// The request is removed only after createUser returns, so the same link cannot create a
		// second user.
		userProfileService.removeRegistrationRequest(rr);
		return new ModelAndView("register/activate_ok.html", "profile", profile);
	}

	/**
	 * Holds the same four fields that doRegister receives as separate request parameters.
	 */
	public static class RegisterBean {
		public String email;
		public String passwd;
		public String name;
		public String lang;
	}
}
