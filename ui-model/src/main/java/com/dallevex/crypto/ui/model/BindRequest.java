/*
 * Pending bind request for one user and bind type, with an opaque payload and an expiry instant.
 * Every column is insert-only, so a changed request means a new row.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractEntity;
import com.dallevex.crypto.ui.enums.BindType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique userId and type pair allows at most one pending request per type for each user.
 */
@Entity
@Table(name = "bind_requests", uniqueConstraints = @UniqueConstraint(name = "UNI_USERID_TYPE", columnNames = {
        "userId", "type" }))
public class BindRequest extends AbstractEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public BindType type;

    @Column(nullable = false, updatable = false, length = 1000)
    public String bindData;

    @Column(nullable = false, updatable = false)
    public long expiresAt;

    @Transient
    public boolean isExpired() {
        // The check is strict, so a request whose expiresAt equals the current millisecond still
        // counts as live.
        return this.expiresAt < System.currentTimeMillis();
    }
}
