/*
 * Handles manager sign-in, sign-out, the root redirect and self-service password change for the
 * admin site. Sign-in looks up the Manager by email, checks an HMAC-SHA256 of the submitted
 * password keyed with the manager's random value against the stored passwd, and on success sets
 * the session cookie and redirects to "/". The root handler then reads the current manager from
 * ManageContext and redirects to the first accessible module, or to /signin when an ApiException
 * is raised. Password change repeats the same hash check against the stored record before writing
 * the new hash.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.manage.model.Manager;
import com.dallevex.crypto.manage.web.ManageContext;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.manage.web.mvc.support.ManageUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@Controller
public class AuthController extends AbstractManageController {

	@GetMapping(value = "/")
	public String index() {
		try {
			// An ApiException raised by this lookup or by the module check is caught below and
			// sends the browser to the sign-in page.
			Manager manager = ManageContext.getRequiredCurrentManager();
			String[] modules = getAccessibleModules(manager);
			if (modules.length <= 0) {
				throw new RuntimeException("No accessiable modules.");
			}
			// The first accessible module becomes the landing page, e.g. a module "account"
			// redirects to /account/.
			return "redirect:/" + modules[0] + "/";
		} catch (ApiException e) {
			return "redirect:/signin";
		}
	}

	@GetMapping(value = "/signin")
	public ModelAndView signin() {
		return new ModelAndView("signin.html");
	}

	@PostMapping(value = "/signin")
	public ModelAndView doSignin(@RequestParam("email") String email, @RequestParam("passwd") String passwd,
			HttpServletResponse response) {
		Manager manager = manageDb.from(Manager.class).where("email = ?", email).first();
		if (manager == null) {
			logger.warn("sign in failed for email: {}", email);
			// Unknown email and wrong password give the same message, so the response does not say
			// which one failed.
			return signinFailed(email, "Bad email or password.");
		}
		String hash = HashUtil.hmacSha256(passwd, manager.random);
		if (!hash.equals(manager.passwd)) {
			logger.warn("sign in failed for email: {}", email);
			return signinFailed(email, "Bad email or password.");
		}
		// Only reached after the hash matched; the redirect to "/" then lets index pick the
		// landing module.
		ManageUtil.setSessionCookie(response, manager, true);
		return new ModelAndView("redirect:/");
	}

	ModelAndView signinFailed(String email, String error) {
		// Re-renders the form with the typed email kept and the error shown.
		return new ModelAndView("signin.html", MapUtil.of("email", email, "error", error));
	}

	@GetMapping(value = "/signout")
	public String signout(HttpServletResponse response) {
		ManageUtil.deleteSessionCookie(response, true);
		return "redirect:/";
	}

	//// Profile Management
	@GetMapping(value = "/profile")
	public ModelAndView profile() {
		Manager manager = ManageContext.getRequiredCurrentManager();
		if (manager == null || StringUtils.isEmpty(manager.email)) {
			return new ModelAndView("signin.html");
		} else {
			return prepareModelAndView("auth/profile.html", "manager", manager);
		}
	}

	@PostMapping(value = "/profile")
	public ModelAndView profile(@RequestBody ManagerProfile managerProfile) {
		if (managerProfile == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, null, "Bad user Profile");
		}
		Manager currentManager = ManageContext.getRequiredCurrentManager();
		if (currentManager == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, null, "Can not change user profile");
		}
		// The submitted email must match the signed-in manager, so a manager can only change their
		// own password.
		if (!currentManager.email.equals(managerProfile.email)) {
			throw new ApiException(ApiError.PARAMETER_INVALID, null, "Can only change your own password");
		}
		// Both new password fields must be non-empty; otherwise the else branch rejects the
		// request.
		if (!StringUtils.isEmpty(managerProfile.newPassword1) && !StringUtils.isEmpty(managerProfile.newPassword2)) {
			if (!managerProfile.newPassword1.equals(managerProfile.newPassword2)) {
				throw new ApiException(ApiError.PARAMETER_INVALID, null,
						"New Password and Repeate New Password are not same");
			}
			// The record is reloaded from the database so the old password is checked against the
			// stored hash.
			Manager manager = manageDb.from(Manager.class).where("email = ?", managerProfile.email).first();
			if (manager == null) {
				logger.warn("update profile failed for email: {}", managerProfile.email);
				throw new ApiException(ApiError.PARAMETER_INVALID, null, "Bad email");
			}
			String hash = HashUtil.hmacSha256(managerProfile.oldPassword, manager.random);
			if (!hash.equals(manager.passwd)) {
				logger.warn("update profile failed for email: {}", managerProfile.email);
				throw new ApiException(ApiError.PARAMETER_INVALID, null, "Incorrect oldPassword.");
			}
			// The new hash reuses the existing random value, so sign-in checks it the same way.
			manager.passwd = HashUtil.hmacSha256(managerProfile.newPassword1, manager.random);
			manageDb.update(manager);
			Map<String, Boolean> result = new HashMap<>();
			result.put("result", true);
			// Answers with JSON {"result": true} instead of a page, since this endpoint takes a
			// JSON body.
			return new ModelAndView(new MappingJackson2JsonView(), result);
		} else {
			throw new ApiException(ApiError.PARAMETER_INVALID, null, "New Password can not be empty");
		}
	}

	/**
	 * Bound from the JSON request body of the password change; newPassword2 is the repeat that
	 * must equal newPassword1.
	 */
	public static class ManagerProfile {
		public String email;
		public String oldPassword;
		public String newPassword1;
		public String newPassword2;
	}
}
