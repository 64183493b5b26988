/*
 * Wraps DbLockHandler for one lock name on behalf of this node, identified by an owner string made
 * once in the constructor. tryLock inserts the row, updateLock pushes its expiry forward,
 * clearExpiredLock removes a stale row of any owner, and unlock deletes this node's row. Because
 * tryLock only inserts, it keeps failing while any row exists, so a stale row must be cleared by
 * clearExpiredLock before another node can take the lock. Every method catches database
 * exceptions, logs them and returns false or nothing instead of throwing.
 */
package com.dallevex.crypto.lock;

import com.dallevex.crypto.util.IpUtil;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

public class DbLockService {

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared handler that performs the actual row operations.
     */
    final DbLockHandler dbLockHandler;
    final String lockName;
    /**
     * Random UUID without dashes plus this host's IP, so two instances on one host still get
     * distinct owners.
     */
    final String owner;

    /**
     * Set to true only by a successful tryLock.
     */
    boolean locked = false;

    public DbLockService(String lockName, DbLockHandler dbLockHandler) {
        this.lockName = lockName;
        this.dbLockHandler = dbLockHandler;
        // 为当前节点创建一个唯一主机id:
        this.owner = UUID.randomUUID().toString().replace("-", "") + "/" + IpUtil.getIpAddress();
        logger.info("[dblock] init lock: owner = {}", owner);
    }

    /**
     * Return true if current node is locked.
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Try get the lock.
     * 
     * @return True means lock is ok. If false returned, lock failed.
     */
    public boolean tryLock(long ts, int seconds) {
        logger.debug("[dblock]try create lock {} for owner {}...", this.lockName, this.owner);
        // Expiry is ts + seconds * 1000; for example, ts 10000 and seconds 30 store an expiresAt
        // of 40000.
        boolean lockAcquired = false;
        try {
            // 用当前时间点＋seconds秒作为过期时间:
            dbLockHandler.createLock(lockName, owner, ts + seconds * 1000);
            // OK!
            logger.info("[dblock]lock ok!");
            lockAcquired = true;
            this.locked = true;
        } catch (DuplicateKeyException e) {
            // 无法创建，说明锁已被其他实例获取:
            logger.debug("[dblock]lock failed.");
        } catch (Exception e) {
            // Errors other than a duplicate key also return false, but they are logged at error
            // level rather than debug.
            logger.error("[dblock]lock failed for " + e.getClass().getName(), e);
        }
        return lockAcquired;
    }

    /**
     * 
     * @return True means lock is updated. If false returned, already unlocked.
     */
    public boolean updateLock(long ts, int seconds) {
        logger.debug("[dblock] update lock {} for owner {}...", this.lockName, this.owner);
        boolean r = false;
        try {
            // Returns false when no row matches this name and owner, for example after another
            // node's clearExpiredLock deleted it once it expired.
            r = this.dbLockHandler.updateLock(this.lockName, this.owner, ts + seconds * 1000);
            if (r) {
                logger.debug("[dblock] update lock {} ok.", this.lockName);
            } else {
                logger.warn("[dblock] failed updated lock {}", this.lockName);
            }
        } catch (Exception e) {
            logger.error("[dblock] Exception when update lock.", e);
        }
        return r;
    }

    /**
     * Clear any expired lock.
     * 
     * @return True means an expired lock was removed. If false returned, no expired lock was found.
     */
    public boolean clearExpiredLock(long ts) {
        logger.debug("[dblock] clear expired lock...");
        boolean r = false;
        try {
            // The comparison is strict: with ts 40000, a lock whose expiresAt is 40000 is kept and
            // one at 39999 is removed.
            r = this.dbLockHandler.removeLockIfExpires(this.lockName, ts);
            if (r) {
                logger.info("[dblock] expired lock was cleared.");
            } else {
                logger.debug("[dblock] no expired lock.");
            }
        } catch (Exception e) {
            logger.warn("[dblock] Exception when clear expired lock.", e);
        }
        return r;
    }

    /**
     * Unlock. Exception can only happen in database operation.
     */
    public void unlock() {
        logger.info("[dblock] unlock {} for owner {}...", this.lockName, this.owner);
        try {
            // False means no row for this name and owner was left to delete.
            boolean r = this.dbLockHandler.removeLock(this.lockName, this.owner);
            logger.info(r ? "unlock ok." : "already unlocked.");
        } catch (Exception e) {
            logger.warn("[dblock] Exception when unlock.", e);
        }
    }

}
