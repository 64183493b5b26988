package com.dallevex.crypto.manage.web;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.http.AbstractFilterRegistrationBean;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * ManagementFilter is registered at order 100, so sign-in and the operation permission are checked
 * before anything is proxied.
 */
@Order(200) // should run after authentication
@Component
public class ManageProxyFilterRegistrationBean extends AbstractFilterRegistrationBean {

	@Autowired
	@Qualifier("EX_REST_CLIENT")
	RestClient exRestClient;

	@Autowired
	@Qualifier("UI_REST_CLIENT")
	RestClient uiRestClient;

	@Override
	protected String getUrlPattern() {
		// Only /proxy/ paths reach the proxy filter. URL_PATTERN narrows them further and returns
		// 404 for the rest.
		return "/proxy/*";
	}

	@Override
	protected Filter createFilter() {
		return new ManageProxyFilter(exRestClient, uiRestClient);
	}

}
