/*
 * Serves the home page and three GET endpoints that end in a redirect. The locale endpoint stores
 * the parsed locale through CookieLocaleResolver and sends the browser back to its Referer. The
 * referral endpoint stores the referrer id in a cookie that RegisterController later reads. The
 * redirect endpoint maps a type key to a target from RedirectConfigurationProperties.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.dallevex.crypto.ui.util.CookieUtil;
import com.dallevex.crypto.ui.web.mvc.i18n.TranslatorsBuilder;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;
import com.dallevex.crypto.ui.web.mvc.support.RedirectConfigurationProperties;
import com.dallevex.crypto.util.HttpUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

@Controller
public class IndexController extends AbstractMvcController {

	@Autowired
	RedirectConfigurationProperties redirectConfiguration;

	@Autowired
	CookieLocaleResolver cookieLocaleResolver;

	@GetMapping(value = "/")
	public ModelAndView index() {
		return prepareModelAndView("index.html");
	}

	@GetMapping(value = "/locale/{lo}")
	public ModelAndView locale(@PathVariable("lo") String locale, HttpServletRequest request,
			HttpServletResponse response) {
		// The resolver writes the locale onto the response, so the choice persists across the
		// redirect that follows.
		cookieLocaleResolver.setLocale(request, response, TranslatorsBuilder.parseLocale(locale));
		return redirect(HttpUtil.getReferer(request));
	}

	@GetMapping(value = "/ref/{referrerId}")
	public String register(@PathVariable("referrerId") String referrerId, HttpServletRequest request,
			HttpServletResponse response) {
		// The referrer id is stored as given; RegisterController reads this cookie back when
		// showing the form and when creating the registration request.
		CookieUtil.setReferrerCookie(request, response, referrerId);
		return "redirect:/";
	}

	@GetMapping(value = "/redirect/{type}")
	public String redirectTo(@PathVariable("type") String type) {
		Map<String, String> map = this.redirectConfiguration.getRedirect();
		// An unknown type still redirects; for example, a type missing from the map yields
		// "redirect:/?no-redirect-found".
		return "redirect:" + map.getOrDefault(type, "/?no-redirect-found");
	}
}
