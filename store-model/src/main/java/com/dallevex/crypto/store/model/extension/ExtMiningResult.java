/*
 * Stores one mining conversion per order: the fee currency and amount, the mining currency and
 * amount, the share applied and the exchange rate. UNI_ORDER_ID allows at most one row for each
 * orderId, so a repeated insert for an order fails in the database.
 */
package com.dallevex.crypto.store.model.extension;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * result of mining.
 */
@Entity
@Table(name = "ext_mining_results", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_ORDER_ID", columnNames = { "orderId" }) })
public class ExtMiningResult extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long orderId;

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String feeCurrency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeAmount;

    @Column(nullable = false, updatable = false, length = 32)
    public String miningCurrency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal miningAmount;

    // toString treats miningPercent as a fraction of one and scales it by 100 for display.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal miningPercent;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal exchangeRate;

    @Override
    public String toString() {
        // The percent goes through double and is truncated by the int cast, so 0.125 prints as 12%
        // and 0.999 as 99%. The rate is labelled fee currency per mining currency.
        return String.format("{ExtMiningResult: orderId=%s, mining from %s %s to %s %s, %d%%, exchange rate %s/%s = %s}",
                orderId, feeCurrency, feeAmount, miningCurrency, miningAmount,
                (int) (miningPercent.doubleValue() * 100), feeCurrency, miningCurrency, exchangeRate);
    }
}
