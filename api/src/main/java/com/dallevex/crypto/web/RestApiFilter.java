/*
 * Authenticates /v1 REST calls for trader users and times each call under the "rest_api" metric.
 * Market and common paths skip authentication. Other requests use an encrypted Authorization
 * token, or, when that header is absent, an API-key signature checked by the base class. Both
 * paths end in checkUser, which admits only TRADER users.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.Token;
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

class RestApiFilter extends AbstractApiFilter {

    private String uiTokenKey;
    private String uiTokenSecret;

    public RestApiFilter(UserService userService, ApiKeyAuthService apiKeyAuthService, APIRequestConfiguration apiRequestConfig) {
        super(userService, apiKeyAuthService, apiRequestConfig.getMaxRequestBodySize());
        this.uiTokenKey = apiRequestConfig.getTokenKey();
        this.uiTokenSecret = apiRequestConfig.getTokenSecret();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        // The timer covers the whole base doFilter, including error replies, and is closed even if
        // that call throws.
        try (TimerMetric m = Metrics.measureTime("rest_api")) {
            super.doFilter(req, resp, chain);
        }
    }

    @Override
    protected boolean isRequireAuthenticate(String requestURI) {
        // Prefix match on the full URI: /v1/market/ticker skips auth, while /v1/market with no
        // trailing slash does not.
        return !requestURI.startsWith("/v1/market/") && !requestURI.startsWith("/v1/common/");
    }

    @Override
    protected Token parseTokenFromRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null) {
            return null;
        }
        // Passes the token secret before the token key. The decoded Token supplies the user id,
        // permissions and source the base class uses.
        return Token.decrypt(header, this.uiTokenSecret, this.uiTokenKey);
    }

    @Override
    protected void checkUser(User user) {
        if (UserType.TRADER != user.type) {
            logger.warn("non-trader user: {}", user);
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "User must be trader.");
        }
    }

    @Override
    protected void preCheck(HttpServletRequest request, HttpServletResponse response) {
        return;
    }

    @Override
    protected ApiKeyAuth getApiKeyAuth(String apiKey) {
        // Keys are resolved per request through the account service, unlike the management
        // filter's single fixed record.
        return this.apiKeyAuthService.getApiKeyAuth(apiKey);
    }
}
