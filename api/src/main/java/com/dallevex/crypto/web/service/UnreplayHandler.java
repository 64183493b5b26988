/*
 * Records per-user API unique ids in the unreplays table so a repeated id can be detected, and
 * deletes records older than an hour. Saving and lookup both build their key with toUniqueId, so
 * the two agree.
 */
package com.dallevex.crypto.web.service;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Unreplay;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UnreplayHandler extends AbstractDbService {

    final static long EXPIRES_IN_MS = 3600 * 1000L; // an hour

    public void removeExpired() {
        logger.info("remove expired Unreplay records...");
        // createdAt is compared as epoch milliseconds; rows created more than an hour before now
        // are deleted.
        long expiresAt = System.currentTimeMillis() - EXPIRES_IN_MS;
        db.update("DELETE FROM unreplays WHERE createdAt < ?", expiresAt);
        logger.info("removed expired Unreplay records.");
    }

    public void unreplay(long userId, String unique) {
        // The id must be 1 to 32 characters long. A null id throws NullPointerException at
        // isEmpty, so callers must filter out null first.
        if (unique.isEmpty() || unique.length() > 32) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "API-UNIQUE-ID", "Invalid header: API-UNIQUE-ID");
        }
        Unreplay unreplay = new Unreplay();
        unreplay.uniqueId = toUniqueId(userId, unique);
        db.save(unreplay);
    }

    public boolean exist(long userId, String uniqueId) {
        return db.from(Unreplay.class).where("uniqueId = ?", toUniqueId(userId, uniqueId)).first() != null;
    }

    String toUniqueId(long userId, String unique) {
        // Writes the user id as 12 zero-padded hex digits ahead of the raw id, so user 255 with
        // "abc" gives "0000000000ffabc" and the same id from different users maps to different
        // keys.
        return String.format("%012x%s", userId, unique);
    }

}
