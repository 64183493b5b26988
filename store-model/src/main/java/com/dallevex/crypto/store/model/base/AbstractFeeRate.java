package com.dallevex.crypto.store.model.base;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Fee rates that apply from startTime on. Rows are only added and removed, never updated.
 */
@MappedSuperclass
public abstract class AbstractFeeRate extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long startTime;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal takerFeeRate;

    // May be negative: a maker rebate.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal makerFeeRate;
}
