/*
 * Guards management requests with a single in-memory key record built from the manage settings for
 * the unique MANAGER user. A request must carry that key in the API-KEY header and be signed with
 * its secret, and the resolved user must be a manager. Because a manager is not a TRADER, the base
 * class runs the chain without an AuthContext.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.setting.APIRequestConfiguration;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ManagementFilter extends AbstractApiFilter {

    final ApiKeyAuth apiKeyAuth;

    public ManagementFilter(UserService userService, ApiKeyAuthService apiKeyAuthService, APIRequestConfiguration apiRequestConfig) {
        super(userService, apiKeyAuthService, apiRequestConfig.getMaxRequestBodySize());
        this.apiKeyAuth = initInternalApiKeyAuth(UserType.MANAGER, apiRequestConfig.getManage());
    }

    @Override
    protected void checkUser(User user) {
        if (UserType.MANAGER != user.type) {
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Not a manager user.");
        }
    }

    @Override
    protected void preCheck(HttpServletRequest request, HttpServletResponse response) {
        String key = request.getHeader("API-KEY");
        // A missing header and a wrong key fail the same way, before any signature work.
        if (key == null || !key.equals(this.apiKeyAuth.apiKey)) {
            throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, "Must called from MANAGE UI.");
        }
        return;
    }

    @Override
    protected ApiKeyAuth getApiKeyAuth(String apiKey) {
        // Returns the one internal record whatever key is passed, so the signature is always
        // checked against the manage secret and resolves to the manager.
        return this.apiKeyAuth;
    }
}
