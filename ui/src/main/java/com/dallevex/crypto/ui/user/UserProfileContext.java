package com.dallevex.crypto.ui.user;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.web.mvc.i18n.Translator;
import com.dallevex.crypto.ui.web.mvc.i18n.Translators;

/**
 * Use in try-with-resources so that close() clears the thread local. Otherwise a pooled thread
 * keeps the previous profile for its next task.
 */
public class UserProfileContext implements AutoCloseable {

    /**
     * Get current user profile from thread local.
     *
     * @return User profile or throw APIException with AUTH_SIGNIN_REQUIRED.
     */
    public static UserProfile getRequiredCurrentUserProfile() {
        UserProfile userProfile = getCurrentUserProfile();
        if (userProfile == null) {
            throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED);
        }
        return userProfile;
    }

    /**
     * Get current user profile from thread local.
     *
     * @return User profile or null;
     */
    public static UserProfile getCurrentUserProfile() {
        ContextInfo info = THREAD_LOCAL_CTX.get();
        return info == null ? null : info.profile;
    }

    /**
     * Get current i18n translator from thread local.
     *
     * @return Current i18n translator.
     */
    public static Translator getCurrentTranslator() {
        ContextInfo info = THREAD_LOCAL_CTX.get();
        // With no context, this falls back to Translators.DEFAULT, whereas the profile getter
        // returns null.
        return info == null ? Translators.DEFAULT : info.translator;
    }

    /**
     * Sets userProfile and translator to current thread.
     *
     * @param userProfile The UserProfile.
     * @param translator The Translator.
     */
    public UserProfileContext(UserProfile userProfile, Translator translator) {
        // Replaces any context already on this thread instead of stacking it. Closing a nested
        // context therefore clears the outer one too.
        THREAD_LOCAL_CTX.set(new ContextInfo(userProfile, translator));
    }

    /**
     * Remove UserProfile and Translator from thread local.
     */
    @Override
    public void close() {
        // The entry is removed, not set to null, so nothing stays attached to the thread.
        THREAD_LOCAL_CTX.remove();
    }

    static final ThreadLocal<ContextInfo> THREAD_LOCAL_CTX = new ThreadLocal<>();
}
