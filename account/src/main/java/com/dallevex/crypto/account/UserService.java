/*
 * Reads and updates User rows, looks up API keys by owner, and caches user levels in memory. Level
 * reads go through a Guava cache of at most 8192 entries, each refreshed from the database once
 * its UserLevel expires. Updates set updatedAt, increment version and write only the listed
 * columns. updateTraderUserLevel does not touch the cache, so getUserLevel can return the old
 * level until that entry expires or is evicted.
 */
package com.dallevex.crypto.account;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.User;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserService extends AbstractDbService {

    static final long USER_LEVEL_SIZE = 8192;

    /**
     * Looks up by key alone. It returns null both when the key is unknown and when the key belongs
     * to a different user.
     */
    public ApiKeyAuth fetchApiKeyByUser(long userId, String apiKey) {
        ApiKeyAuth apiKeyAuth = db.from(ApiKeyAuth.class).where("apiKey = ?", apiKey).first();
        if (apiKeyAuth != null && apiKeyAuth.userId == userId) {
            return apiKeyAuth;
        }
        return null;
    }

    /**
     * The size bound evicts entries independently of the per-entry expiry time checked in
     * getUserLevel.
     */
    final Cache<Long, UserLevel> userLevelCache = CacheBuilder.newBuilder().maximumSize(USER_LEVEL_SIZE).build();

    /**
     * A missing or expired entry is rebuilt from the database and replaces the old one. For an
     * unknown user, getUserById throws ApiException and nothing is cached.
     */
    public int getUserLevel(long userId) {
        Long key = Long.valueOf(userId);
        UserLevel value = userLevelCache.getIfPresent(key);
        if (value == null || value.isExpired()) {
            User user = getUserById(userId);
            value = new UserLevel(user.level);
            userLevelCache.put(key, value);
        }
        return value.level;
    }

    /**
     * Only the type and the four flags are set, and the rest of the user is left to its defaults
     * before saving.
     */
    public User createTraderUser(boolean canSignin, boolean canTrade, boolean canWithdraw) {
        User user = new User();
        user.type = UserType.TRADER;
        user.internal = false;
        user.canSignin = canSignin;
        user.canTrade = canTrade;
        user.canWithdraw = canWithdraw;
        db.save(user);
        return user;
    }

    /**
     * Level 0 is accepted, while any negative level is rejected before the user is loaded.
     */
    public User updateTraderUserLevel(long userId, int level) {
        if (level < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "level", "Invalid level");
        }
        User user = getUserById(userId);
        user.level = level;
        user.updatedAt = System.currentTimeMillis();
        user.version++;
        // Only level, updatedAt and version are written, and version is taken from the value
        // incremented in memory.
        db.updateProperties(user, "level", "updatedAt", "version");
        return user;
    }

    public User updateTraderUser(long userId, boolean canSignin, boolean canTrade, boolean canWithdraw) {
        User user = getUserById(userId);
        user.canSignin = canSignin;
        user.canTrade = canTrade;
        user.canWithdraw = canWithdraw;
        user.updatedAt = System.currentTimeMillis();
        user.version++;
        db.updateProperties(user, "canSignin", "canTrade", "canWithdraw", "updatedAt", "version");
        return user;
    }

    /**
     * Never returns null. A missing user becomes USER_NOT_FOUND, with the id as the error's
     * parameter.
     */
    public User getUserById(long id) {
        User user = db.fetch(User.class, id);
        if (user == null) {
            throw new ApiException(ApiError.USER_NOT_FOUND, String.valueOf(id), "User not found by id: " + id);
        }
        return user;
    }

    public User getUniqueUserByType(UserType type) {
        return db.from(User.class).where("type=?", type).unique();
    }

    public List<User> getUsersByType(UserType type) {
        // Results are ordered by id ascending.
        return db.from(User.class).where("type = ?", type).orderBy("id").list();
    }

    /**
     * Writes only the internal flag, the three permission flags, updatedAt and version; other
     * changed fields on user are not saved.
     */
    public void updateUserPermission(User user) {
        user.updatedAt = System.currentTimeMillis();
        user.version++;
        db.updateProperties(user, "internal", "canSignin", "canTrade", "canWithdraw", "updatedAt", "version");
    }

    /**
     * Pairs a cached level with the absolute time in milliseconds after which getUserLevel reloads
     * it.
     */
    public static class UserLevel {
        public final int level;
        public final long expires;

        public UserLevel(int level) {
            this.level = level;
            this.expires = System.currentTimeMillis() + 600000; // 10 minutes
        }

        /**
         * The comparison is strict, so the entry still counts as valid at exactly its expires
         * time.
         */
        public boolean isExpired() {
            return this.expires < System.currentTimeMillis();
        }
    }
}
