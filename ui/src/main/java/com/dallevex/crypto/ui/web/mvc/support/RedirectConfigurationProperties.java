/*
 * Spring binds the properties under crypto.ui to this bean, and only the redirect map is kept.
 */
package com.dallevex.crypto.ui.web.mvc.support;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Targets of /redirect/{type}, set as crypto.ui.redirect.{type}: url.
 */
@Component
@ConfigurationProperties("crypto.ui")
public class RedirectConfigurationProperties {

	/**
	 * Starts empty, so with no redirect properties set getRedirect returns an empty map, not null.
	 */
	private Map<String, String> redirect = new HashMap<>();

	public Map<String, String> getRedirect() {
		return redirect;
	}

	public void setRedirect(Map<String, String> redirect) {
		this.redirect = redirect;
	}
}
