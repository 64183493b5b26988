/*
 * Registers a UIFilter on every path. It supplies the filter with the autowired profile service,
 * proxy client, translators and locale resolver, plus the configured token key and secret.
 */
package com.dallevex.crypto.ui.web;

import com.dallevex.crypto.ui.user.UserProfileService;
import com.dallevex.crypto.ui.web.mvc.i18n.Translators;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

/**
 * Intercept all requests and proxy /v1/ to api request:
 */
@Order(100)
@Component
public class UIWebFilterRegistrationBean extends FilterRegistrationBean<Filter> {

	@Autowired
	UserProfileService userProfileService;

	@Autowired
	ProxyClient proxyClient;

	@Autowired
	Translators translators;

	@Autowired
	CookieLocaleResolver localeResolver;

	@Value("${crypto.ui.api.token-key}")
	String tokenKey;

	@Value("${crypto.ui.api.token-secret}")
	String tokenSecret;

	@PostConstruct
	public void init() {
		UIFilter filter = new UIFilter(this.proxyClient, this.userProfileService, this.tokenKey, this.tokenSecret,
				this.translators, this.localeResolver);
		setFilter(filter);
		addUrlPatterns("/*");
		setName(filter.getClass().getSimpleName());
	}
}
