/*
 * Binds the current request's Auth to the calling thread. The constructor stores it and close
 * removes it, so callers open it in try-with-resources around the work. The static getters read
 * that slot: the Required variants throw AUTH_SIGNIN_REQUIRED when it is empty, and getTraceId
 * then returns "NoTraceId".
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.store.model.User;

public class AuthContext implements AutoCloseable {

    static final ThreadLocal<Auth> threadLocalAuth = new ThreadLocal<>();

    public static User getRequiredCurrentUser() {
        User user = getCurrentUser();
        if (user == null) {
            throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED);
        }
        return user;
    }

    public static Auth getCurrentAuth() {
        return threadLocalAuth.get();
    }

    public static Auth getRequiredCurrentAuth() {
        Auth auth = getCurrentAuth();
        if (auth == null) {
            throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED);
        }
        return auth;
    }

    public static User getCurrentUser() {
        Auth auth = threadLocalAuth.get();
        return auth == null ? null : auth.user;
    }

    public static String getTraceId() {
        Auth auth = threadLocalAuth.get();
        return auth == null ? "NoTraceId" : auth.traceId;
    }

    public AuthContext(Auth auth) {
        threadLocalAuth.set(auth);
    }

    @Override
    public void close() {
        // Clears the slot entirely instead of restoring any Auth that was set before this one.
        threadLocalAuth.remove();
    }
}
