/*
 * Stores, per user, report date and fee currency, a fee amount and the mining amount in another
 * currency that it maps to. The UNI_DATE_USER_CUR constraint allows one row per such triple, and
 * every column is insert-only.
 */
package com.dallevex.crypto.store.model.extension;

import com.dallevex.crypto.store.AbstractEntityWithIdOnly;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * report of mining.
 */
@Entity
@Table(name = "ext_mining_reports", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_DATE_USER_CUR", columnNames = { "reportDate", "userId", "feeCurrency" }) })
public class ExtMiningReport extends AbstractEntityWithIdOnly {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String reportDate;

    @Column(nullable = false, updatable = false, length = 32)
    public String feeCurrency;

    // Both amounts keep 18 decimal places within 36 digits of precision.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeAmount;

    @Column(nullable = false, updatable = false, length = 32)
    public String miningCurrency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal miningAmount;

    @Override
    public String toString() {
        // Prints each currency before its amount, e.g. userId=7, USD 2.5 to mining ABC 10 at the
        // report date.
        return String.format("{ExtMiningReport: userId=%s, %s %s to mining %s %s at %s}", userId, feeCurrency,
                feeAmount, miningCurrency, miningAmount, reportDate);
    }
}
