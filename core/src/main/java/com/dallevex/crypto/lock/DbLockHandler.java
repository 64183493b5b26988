/*
 * Stores named locks as rows of a locks table, keyed by lock name and holding an owner and an
 * expiry time in milliseconds. Class-level @Transactional runs each public method in its own
 * Spring transaction, and the boolean methods report success only when exactly one row changed.
 */
package com.dallevex.crypto.lock;

import com.dallevex.crypto.store.model.Lock;
import com.dallevex.warpdb.WarpDb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class DbLockHandler {

    final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    WarpDb db;

    public void createLock(String lockName, String owner, long expiresAt) {
        Lock lock = new Lock();
        lock.id = lockName;
        lock.owner = owner;
        lock.expiresAt = expiresAt;
        // Inserts a new row, so a second lock under a name already present fails; DbLockService
        // treats that DuplicateKeyException as "held by someone else".
        db.save(lock);
    }

    public boolean removeLock(String lockName, String owner) {
        // Matching on owner means a node can delete only the row it created.
        return 1 == db.updateSql("DELETE FROM locks WHERE id=? AND owner=?", lockName, owner);
    }

    public boolean updateLock(String lockName, String owner, long expiresAt) {
        return 1 == db.updateSql("UPDATE locks SET expiresAt=? WHERE id=? AND owner=?", expiresAt, lockName, owner);
    }

    public boolean removeLockIfExpires(String lockName, long expiresAt) {
        // Deletes whatever owner holds the row, but only when its expiry is strictly before the
        // given time.
        return 1 == db.updateSql("DELETE FROM locks WHERE id=? AND expiresAt<?", lockName, expiresAt);
    }

}
