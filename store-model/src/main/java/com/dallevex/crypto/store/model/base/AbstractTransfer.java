/*
 * Mapped superclass that gives each subclass table the same transfer columns: flow type, reference
 * type and id, source and destination user and account ids, currency, amount, description and
 * creation time. All of them are insert-only. createdAt defaults to the insert time.
 */
package com.dallevex.crypto.store.model.base;

import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.store.AbstractEntityWithIdOnly;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

@MappedSuperclass
public class AbstractTransfer extends AbstractEntityWithIdOnly {

    @Column(nullable = false, updatable = false, length = 32)
    public FlowType flowType;

    @Column(nullable = false, updatable = false, length = 32)
    public String refType;

    @Column(nullable = false, updatable = false)
    public long refId;

    @Column(nullable = false, updatable = false)
    public long fromUserId;

    @Column(nullable = false, updatable = false)
    public long fromAccountId;

    @Column(nullable = false, updatable = false)
    public long toUserId;

    @Column(nullable = false, updatable = false)
    public long toAccountId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    /**
     * Precision 36 with scale 18 stores 18 decimal places and leaves 18 digits before the point.
     */
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    @Column(nullable = false, updatable = false, length = 200)
    public String description;

    @Column(nullable = false, updatable = false)
    public long createdAt;

    /**
     * Runs before the INSERT. A nonzero createdAt set by the caller is kept, and only 0 is
     * replaced with the current epoch milliseconds.
     */
    @PrePersist
    void preInsert() {
        if (createdAt == 0) {
            createdAt = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        // Uses the runtime simple class name, so TransferRequest and SpotAccountFlow print under
        // their own names without overriding this method.
        return String.format(
                "{%s: flowType=%s, refType=%s, refId=%s, fromUserId=%s, fromAccountId=%s, toUserId=%s, toAccountId=%s, currency=%s, amount=%s, description=%s, createdAt=%s}",
                this.getClass().getSimpleName(), flowType, refType, refId, fromUserId, fromAccountId, toUserId,
                toAccountId, currency, amount, description, createdAt);
    }
}
