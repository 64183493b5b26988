/*
 * Persists one fee-dividend row per report date, fee currency and receiving user in
 * fee_dividend_records. Every column except done is insert-only.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "fee_dividend_records")
public class FeeDividendRecord extends AbstractEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String reportDate;

    @Column(nullable = false, updatable = false, length = 32)
    public String feeCurrency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeAmount;

    @Column(nullable = false, updatable = false)
    public long toUserId;

    /**
     * Only done may be rewritten by a JPA update after insert.
     */
    @Column(nullable = false)
    public boolean done;
}
