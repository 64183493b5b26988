/*
 * Registers a ManagementFilter built from the configured management API key and secret, and
 * applies it to every path under /manage/.
 */
package com.dallevex.crypto.ui.web;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Valid all input requests for content-length and signature.
 */
@Order(200)
@Component
public class ManagementUIFilterRegistrationBean extends FilterRegistrationBean<Filter> {

	@Value("${crypto.ui.manage-request.api-key}")
	String apiKey;

	@Value("${crypto.ui.manage-request.api-secret}")
	String apiSecret;

	@PostConstruct
	public void init() {
		Filter filter = new ManagementFilter(apiKey, apiSecret);
		setFilter(filter);
		addUrlPatterns("/manage/*");
		setName(filter.getClass().getSimpleName());
	}
}
