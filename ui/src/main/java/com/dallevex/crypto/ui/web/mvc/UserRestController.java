/*
 * Serves POST endpoints that let the current user bind or remove GA authentication, and create,
 * delete, enable or disable API keys. Each handler takes the user id from the profile in
 * UserProfileContext. GA changes go through GAAuthService, while API key changes are posted to
 * backend paths under /ui/users/{userId}/apiKeys through the inherited restClient. Creating a key
 * first checks a GA code against the user's stored secret key. Caught failures come back as maps
 * with an error entry rather than as thrown exceptions.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.UserException;
import com.dallevex.crypto.ui.auth.BindService;
import com.dallevex.crypto.ui.auth.GAAuthService;
import com.dallevex.crypto.ui.enums.AuthType;
import com.dallevex.crypto.ui.model.GAAuth;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.ui.user.UserProfileService;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;
import com.dallevex.crypto.ui.web.mvc.support.RequireSignIn;
import com.dallevex.crypto.util.MapUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Deprecated
public class UserRestController extends AbstractMvcController {

    @Autowired
    UserProfileService userProfileService;

    @Autowired
    BindService bindService;

    /**
     * Creates and removes the GA binding, and fetches and validates its secret key when an API key
     * is created.
     */
    @Autowired
    GAAuthService gaAuthService;

    // user security ///////////////////////////////////////////////////////////

    @RequireSignIn
    @PostMapping("/user/security/bindGA")
    public Map<String, String> doBindGA(@RequestBody GACodesBean gaCodes) {
        // Binding uses only code1. A UserException becomes error GA_BIND_FAILED with its message,
        // and success returns error mapped to null.
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            this.gaAuthService.createGAAuth(profile.userId, gaCodes.code1);
            return MapUtil.of("error", null);
        } catch (UserException e) {
            return MapUtil.of("error", "GA_BIND_FAILED", "message", e.getMessage());
        }
    }

    @RequireSignIn
    @PostMapping("/user/security/unbindGA")
    public Map<String, String> doUnbindGA(@RequestBody GACodesBean gaCodes) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // Unbinding checks code1, as binding does.
            this.gaAuthService.removeGAAuth(profile.userId, gaCodes.code1);
            return MapUtil.of("error", null);
        } catch (UserException e) {
            return MapUtil.of("error", "GA_UNBIND_FAILED", "message", e.getMessage());
        }
    }

    // user api ////////////////////////////////////////////////////////

    @RequireSignIn
    @PostMapping("/user/api/addApiKey")
    public Object doCreateApiKey(@RequestBody AddApiKeyBean bean) {
        final UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // Only GA is accepted. Any other authType, null included, throws PARAMETER_INVALID,
            // which the catch below turns into an error response.
            if (bean.authType == AuthType.GA) {
                GAAuth auth = this.gaAuthService.getGAAuth(profile.userId);
                // The submitted code is checked against this user's stored secret key before
                // anything is sent to the backend.
                if (!this.gaAuthService.validateGAAuth(auth.secretKey, bean.code)) {
                    throw new ApiException(ApiError.PARAMETER_INVALID, "code", "Invalid auth code.");
                }
            } else {
                throw new ApiException(ApiError.PARAMETER_INVALID, "authType", "Invalid auth type.");
            }
            // The whole bean, authType and code included, is posted as the request body, and the
            // created key goes back to the caller unchanged.
            UserController.ApiAuthKeyBean key = this.restClient.post(
                    UserController.ApiAuthKeyBean.class, "/ui/users/" + profile.userId + "/apiKeys", bean);
            return key;
        } catch (ApiException e) {
            return e.toErrorResponse();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the steps above is reported as BAD_ARG rather than
            // as an ApiError response.
            return MapUtil.of("error", "BAD_ARG", "message", e.getMessage());
        }
    }

    @RequireSignIn
    @PostMapping("/user/api/removeApiKey")
    public Object removeApiKey(@RequestBody RemoveApiKeyBean bean) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // The apiKey is encoded as one path segment. For user 42 and key abc, the call posts
            // no body to /ui/users/42/apiKeys/abc/delete, and the returned map is discarded.
            this.restClient.post(new TypeReference<Map<String, Boolean>>() {
            }, String.format("/ui/users/%s/apiKeys/%s/delete", profile.userId,
                    UserController.encodePathSegment(bean.apiKey)), null);
            return MapUtil.of("error", null);
        } catch (ApiException e) {
            return e.toErrorResponse();
        }
    }

    @RequireSignIn
    @PostMapping("/user/api/enableApiKey")
    public Object enableApiKey(@RequestBody EnableApiKeyBean bean) {
        // For user 42, key abc and enabled false, the request goes to
        // /ui/users/42/apiKeys/abc/disable. The Boolean reply is ignored.
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // The flag picks the last path segment, "enable" or "disable".
            this.restClient.post(Boolean.class, "/ui/users/" + profile.userId + "/apiKeys/"
                    + UserController.encodePathSegment(bean.apiKey) + "/" + (bean.enabled ? "enable" : "disable"),
                    null);
            return MapUtil.of("error", null);
        } catch (ApiException e) {
            return e.toErrorResponse();
        }
    }

    /**
     * authType and code gate the request, and the whole object is forwarded to the backend.
     */
    public static class AddApiKeyBean {
        public String description;
        public String ip;
        public boolean canTrade;
        public boolean canWithdraw;
        public AuthType authType;
        public String code;
    }

    public static class EnableApiKeyBean {
        public String apiKey;
        public boolean enabled;
    }

    public static class RemoveApiKeyBean {
        public String apiKey;
    }

    public static class GACodesBean {
        public String code1;
        public String code2;
    }

}
