/*
 * JPA mapping of withdraw_fees. Each row records the chain transaction of a withdraw, with its
 * block hash, block height and tx, and the fee paid for it. The UNI_UNIQUE_ID constraint makes a
 * second insert with the same uniqueId fail.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Network fee paid by the wallet for one withdraw transaction, recorded once per uniqueId.
 */
@Entity
@Table(name = "withdraw_fees", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_UNIQUE_ID", columnNames = { "uniqueId" }) })
public class WithdrawFee extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 200)
    public String uniqueId;

    @Column(nullable = false, updatable = false, length = 100)
    public String blockHash;

    @Column(nullable = false, updatable = false)
    public long blockHeight;

    @Column(nullable = false, updatable = false, length = 100)
    public String tx;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    // This is a separate column from currency, so the fee can be recorded in a different currency
    // from the one withdrawn.
    @Column(nullable = false, updatable = false, length = 32)
    public String feeCurrency;

    // Kept to 18 decimal places, like the other amount columns.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeAmount;

    @Override
    public String toString() {
        return String.format("{WithdrawFee: %s tx=%s, %s=%s, uniqueId=%s}", this.currency, this.tx, this.feeCurrency,
                this.feeAmount, this.uniqueId);
    }
}
