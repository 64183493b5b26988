package com.dallevex.crypto.web;

import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.http.AbstractFilterRegistrationBean;
import com.dallevex.crypto.setting.APIRequestConfiguration;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(400)
@Component
public class ManagementFilterRegistrationBean extends AbstractFilterRegistrationBean {

    @Autowired
    APIRequestConfiguration apiRequestConfig;

    @Autowired
    UserService userService;

    @Autowired
    ApiKeyAuthService apiKeyAuthService;

    @Override
    protected String getUrlPattern() {
        return "/manage/*";
    }

    @Override
    protected Filter createFilter() {
        // The filter's constructor looks up the MANAGER user and reads the manage key at once, so
        // that work happens when the filter is created.
        return new ManagementFilter(userService, apiKeyAuthService, this.apiRequestConfig);
    }
}
