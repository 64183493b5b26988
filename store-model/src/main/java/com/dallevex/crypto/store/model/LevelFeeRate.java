package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractFeeRate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Fee rate for one level, in force from startTime until a later row of the same level starts.
 */
@Entity
@Table(name = "level_fee_rates")
public class LevelFeeRate extends AbstractFeeRate {

    @Column(nullable = false, updatable = false)
    public int level;

    @Override
    public String toString() {
        return String.format("{LevelFeeRate: level=%s, startTime=%s, taker=%s, maker=%s}", this.level, this.startTime,
                this.takerFeeRate, this.makerFeeRate);
    }
}
