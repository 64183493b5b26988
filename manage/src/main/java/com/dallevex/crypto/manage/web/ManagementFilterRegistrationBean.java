/*
 * Registers ManagementFilter on every path with the management WarpDb. Its order of 100 sorts
 * ahead of the proxy filter's 200, so the authentication and permission checks run before
 * proxying.
 */
package com.dallevex.crypto.manage.web;

import com.dallevex.crypto.http.AbstractFilterRegistrationBean;
import com.dallevex.warpdb.WarpDb;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(100)
@Component
public class ManagementFilterRegistrationBean extends AbstractFilterRegistrationBean {

	@Autowired
	WarpDb manageDb;

	@Override
	protected String getUrlPattern() {
		return "/*";
	}

	@Override
	protected Filter createFilter() {
		return new ManagementFilter(manageDb);
	}

}
