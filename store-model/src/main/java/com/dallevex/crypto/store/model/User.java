package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * An account holder. System users are looked up by type, so type is indexed.
 */
@Entity
@Table(name = "users", indexes = { @Index(name = "IDX_TYPE", columnList = "type") })
public class User extends AbstractEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public UserType type;

    @Column(nullable = false)
    public int level;

    @Column(nullable = false)
    public boolean internal;

    // Only the level, internal and the three permission flags change after insert.
    @Column(nullable = false)
    public boolean canSignin;

    @Column(nullable = false)
    public boolean canTrade;

    @Column(nullable = false)
    public boolean canWithdraw;

    @Column(nullable = false, updatable = false)
    public long referrerId;

    @Column(nullable = false, updatable = false)
    public long organizationId;

    @Override
    public String toString() {
        return String.format("{User: id=%s, type=%s, level=%s, canSignin=%s, canTrade=%s, canWithdraw=%s}", this.id,
                this.type, this.level, this.canSignin, this.canTrade, this.canWithdraw);
    }
}
