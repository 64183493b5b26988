package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractFeeRate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Fee rate for one symbol, in force from startTime until a later row of the same symbol starts.
 */
@Entity
@Table(name = "symbol_fee_rates")
public class SymbolFeeRate extends AbstractFeeRate {

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Override
    public String toString() {
        return String.format("{SymbolFeeRate: symbol=%s, startTime=%s, taker=%s, maker=%s}", this.symbol, this.startTime,
                this.takerFeeRate, this.makerFeeRate);
    }
}
