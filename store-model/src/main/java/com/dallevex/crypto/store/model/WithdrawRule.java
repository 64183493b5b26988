package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Withdraw rule of a currency. A change removes the row and saves a new one.
 */
@Entity
@Table(name = "withdraw_rules", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_CURRENCY", columnNames = { "currency" }) })
public class WithdrawRule extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false)
    public boolean withdrawDisabled;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal minimumAmount;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeRate;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal minimumFee;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal maximumFee;

    /**
     * amount * feeRate, kept within [minimumFee, maximumFee]. Rounded up to the column scale, so
     * the fee frozen equals the fee stored.
     */
    public BigDecimal getActualFee(BigDecimal amount) {
        BigDecimal fee = amount.multiply(this.feeRate).setScale(18, RoundingMode.UP);
        return fee.max(this.minimumFee).min(this.maximumFee);
    }
}
