/*
 * Admits only internal wallet callers. Each request is timed under "wallet_api", refused unless
 * its API-KEY header equals the internal wallet key built at construction, and refused if the user
 * is not of WALLET type. The base filter does the request handling, and this class fills in its
 * hooks and shares one credential across all requests.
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

class WalletApiFilter extends AbstractApiFilter {

    /**
     * Built once from the wallet section of the request configuration and never reassigned
     * afterwards.
     */
    final ApiKeyAuth internalApiKeyAuth;

    public WalletApiFilter(UserService userService, ApiKeyAuthService apiKeyAuthService,
            APIRequestConfiguration apiRequestConfig) {
        super(userService, apiKeyAuthService, apiRequestConfig.getMaxRequestBodySize());
        this.internalApiKeyAuth = initInternalApiKeyAuth(UserType.WALLET, apiRequestConfig.getWallet());
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // Try-with-resources closes the timer even when the chain throws, so failed requests end
        // their timing too.
        try (TimerMetric m = Metrics.measureTime("wallet_api")) {
            super.doFilter(req, resp, chain);
        }
    }

    @Override
    protected void preCheck(HttpServletRequest request, HttpServletResponse response) {
        // only allow API call from wallet:
        String key = request.getHeader("API-KEY");
        // A missing header yields null and is refused. The match is exact and case-sensitive, so
        // "abc" against "ABC" fails.
        if (key == null || !key.equals(internalApiKeyAuth.apiKey)) {
            logger.warn("invalid internal api key: must be WALLET.");
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Must called from wallet.");
        }
    }

    @Override
    protected void checkUser(User user) {
        // A user whose type is null also fails this test and is refused.
        if (UserType.WALLET != user.type) {
            logger.warn("invalid internal user type: must be WALLET.");
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Not a wallet user.");
        }
    }

    @Override
    protected ApiKeyAuth getApiKeyAuth(String apiKey) {
        // The argument is ignored, so every lookup returns the same configured wallet credential.
        return this.internalApiKeyAuth;
    }
}
