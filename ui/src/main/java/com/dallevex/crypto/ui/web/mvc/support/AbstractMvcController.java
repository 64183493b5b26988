/*
 * Builds Spring MVC views for page controllers. Each caller's model entries are merged with shared
 * template entries taken from configuration properties, the current UserProfileContext and the
 * application version. Redirects skip those shared entries. When a handler throws
 * RequireSignInException, the request is sent to sign-in with its full path kept. Email input is
 * also checked and normalized.
 */
package com.dallevex.crypto.ui.web.mvc.support;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.CryptoUIApplication;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.ui.auth.GAAuthService;
import com.dallevex.crypto.ui.mail.MailService;
import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.ui.user.UserProfileService;
import com.dallevex.crypto.ui.web.mvc.i18n.Translators;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base for page controllers; every prepareModelAndView adds the "__…__" entries that templates
 * read.
 */
public abstract class AbstractMvcController extends AbstractController {

	/**
	 * Has a default when the property is unset; templates see it as __name__.
	 */
	@Value("${crypto.setting.name:HighDAX}")
	protected String bitexName;

	@Value("${crypto.ui.api.endpoint}")
	protected String apiEndpoint;

	@Value("${crypto.ui.ws.host}")
	protected String wsHost;

	/**
	 * Falls back to an empty value when unset, so templates always receive a __cdn__ entry.
	 */
	@Value("${crypto.ui.cdn-prefix:}")
	protected String cdn;

	@Autowired
	Translators translators;

	@Autowired
	protected GAAuthService gaAuthService;

	@Autowired
	protected MailService mailService;

	@Autowired
	protected UserProfileService userProfileService;

	/**
	 * Runs after the caller's entries, so a caller key with the same name is overwritten. __time__
	 * is the current epoch milliseconds.
	 */
	protected void addGlobalModel(ModelAndView mv) {
		// UserProfileContext is read when this runs, so the locale and profile are whatever that
		// context holds while the view is prepared.
		mv.addObject("__locale__", UserProfileContext.getCurrentTranslator().getLocaleName());
		mv.addObject("__languages__", LangType.supported());
		mv.addObject("__name__", bitexName);
		mv.addObject("__profile__", UserProfileContext.getCurrentUserProfile());
		mv.addObject("__time__", System.currentTimeMillis());
		mv.addObject("__api_endpoint__", apiEndpoint);
		mv.addObject("__ws_host__", wsHost);
		mv.addObject("__cdn__", cdn);
		mv.addObject("__version__", CryptoUIApplication.VERSION);
	}

	protected ModelAndView prepareModelAndView(String view, Map<String, Object> model) {
		ModelAndView mv = new ModelAndView(view);
		mv.addAllObjects(model);
		addGlobalModel(mv);
		return mv;
	}

	protected ModelAndView prepareModelAndView(String view) {
		ModelAndView mv = new ModelAndView(view);
		addGlobalModel(mv);
		return mv;
	}

	/**
	 * Only one caller entry is added; a key matching a global "__…__" name is replaced by
	 * addGlobalModel.
	 */
	protected ModelAndView prepareModelAndView(String view, String key, Object value) {
		ModelAndView mv = new ModelAndView(view);
		mv.addObject(key, value);
		addGlobalModel(mv);
		return mv;
	}

	/**
	 * Redirect views get no global model.
	 */
	protected ModelAndView redirect(String url) {
		return new ModelAndView("redirect:" + url);
	}

	/**
	 * Keeps the query string, so sign-in can return to the exact page. For example, /orders?id=5
	 * becomes /signin?next=%2Forders%3Fid%3D5.
	 */
	@ExceptionHandler(RequireSignInException.class)
	public String requireSignIn(HttpServletRequest request) throws Exception {
		// getRequestURI excludes the query string, which is why it is appended separately below.
		String uri = request.getRequestURI();
		if (request.getQueryString() != null) {
			uri = uri + "?" + request.getQueryString();
		}
		logger.warn("Handle RequireSignInException: {}", uri);
		// URL-encoding escapes ?, = and &, so the whole original path stays inside the single next
		// parameter.
		return "redirect:/signin?next=" + URLEncoder.encode(uri, "UTF-8");
	}

	protected String checkEmail(String email) {
		if (email == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email");
		}
		if (email.trim().isEmpty()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email");
		}
		return email.trim().toLowerCase();
	}

}
