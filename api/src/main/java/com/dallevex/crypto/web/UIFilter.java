/*
 * Admits only internal UI callers. Each request is timed under "ui_api", refused unless its
 * API-KEY header equals the internal UI key built at construction, and refused if the user is not
 * of UI type. The base filter does the request handling, and this class fills in its hooks and
 * shares one credential across all requests.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.setting.APIRequestConfiguration;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.User;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UIFilter extends AbstractApiFilter {

    /**
     * Built once from the UI section of the request configuration and never reassigned afterwards.
     */
    final ApiKeyAuth internalApiKeyAuth;

    public UIFilter(UserService userService, ApiKeyAuthService apiKeyAuthService,
            APIRequestConfiguration apiRequestConfig) {
        super(userService, apiKeyAuthService, apiRequestConfig.getMaxRequestBodySize());
        this.internalApiKeyAuth = initInternalApiKeyAuth(UserType.UI, apiRequestConfig.getUi());
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // Try-with-resources closes the timer even when the chain throws, so failed requests end
        // their timing too.
        try (TimerMetric m = Metrics.measureTime("ui_api")) {
            super.doFilter(req, resp, chain);
        }
    }

    @Override
    protected void checkUser(User user) {
        // A user whose type is null also fails this test and is refused.
        if (UserType.UI != user.type) {
            logger.warn("invalid internal user type: must be UI user.");
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Not a UI user.");
        }
    }

    @Override
    protected void preCheck(HttpServletRequest request, HttpServletResponse response) {
        // only allow API call from UI:
        String key = request.getHeader("API-KEY");
        // A missing header yields null and is refused. The match is exact and case-sensitive, so
        // "abc" against "ABC" fails.
        if (key == null || !key.equals(internalApiKeyAuth.apiKey)) {
            logger.warn("invalid internal api key: must called from UI.");
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Must called from UI.");
        }
    }

    @Override
    protected ApiKeyAuth getApiKeyAuth(String apiKey) {
        // The argument is ignored, so every lookup returns the same configured UI credential.
        return this.internalApiKeyAuth;
    }
}
