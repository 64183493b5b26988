package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractFeeRate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Fee rate for one user, in force from startTime until a later row of the same user starts.
 */
@Entity
@Table(name = "user_fee_rates")
public class UserFeeRate extends AbstractFeeRate {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Override
    public String toString() {
        return String.format("{UserFeeRate: userId=%s, startTime=%s, taker=%s, maker=%s}", this.userId, this.startTime,
                this.takerFeeRate, this.makerFeeRate);
    }
}
