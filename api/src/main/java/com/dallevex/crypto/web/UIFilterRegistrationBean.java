/*
 * Registers a UIFilter for every path under /ui, building it from three injected dependencies.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.http.AbstractFilterRegistrationBean;
import com.dallevex.crypto.setting.APIRequestConfiguration;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Order 200 sorts this bean ahead of the wallet bean's 300 wherever Spring orders these beans.
 */
@Order(200)
@Component
public class UIFilterRegistrationBean extends AbstractFilterRegistrationBean {

    @Autowired
    APIRequestConfiguration apiRequestConfig;

    @Autowired
    UserService userService;

    @Autowired
    ApiKeyAuthService apiKeyAuthService;

    @Override
    protected String getUrlPattern() {
        return "/ui/*";
    }

    @Override
    protected Filter createFilter() {
        // Field injection finishes after construction, so this must run only once the three fields
        // are set, or the filter receives nulls.
        return new UIFilter(userService, apiKeyAuthService, apiRequestConfig);
    }
}
