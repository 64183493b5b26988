package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One account per user, currency and account type. Only the balance changes after insert.
 */
@Entity
@Table(name = "spot_accounts", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_USER_CUR_TYPE", columnNames = { "userId", "currency", "type" }) })
public class SpotAccount extends AbstractEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    // The name of an AccountType, stored as a plain string.
    @Column(nullable = false, updatable = false, length = 32)
    public String type;

    // System accounts may go negative, so there is no sign check here.
    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal balance;

    @Override
    public String toString() {
        return String.format("{SpotAccount: id=%s, userId=%s, %s %s=%s}", this.id, this.userId, this.type,
                this.currency, this.balance);
    }
}
