/*
 * Stores one fee-refund record per order: the original fee and its currency, the part refunded,
 * and the replacement fee charged in another currency at the recorded exchange rate. The unique
 * constraint on orderId allows at most one row per order, and every column is non-updatable.
 */
package com.dallevex.crypto.store.model.extension;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "ext_order_fee_refunds", uniqueConstraints = @UniqueConstraint(name = "UNI_ORDER_ID", columnNames = { "orderId" }))
public class ExtOrderFeeRefund extends AbstractReadOnlyEntity {

    // JsonIgnore leaves this field out of JSON output, as it does userId.
    @Column(nullable = false, updatable = false)
    @JsonIgnore
    public long orderId;

    @Column(nullable = false, updatable = false)
    @JsonIgnore
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String originalFeeCurrency;

    @Column(nullable = false, updatable = false, length = 32)
    public String replacedFeeCurrency;

    // Precision 36 with scale 18 leaves 18 digits before the decimal point and 18 after it.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal originalFee;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal refundedFee;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal replacedFee;

    // Stored as a fraction; toString multiplies it by 100 and truncates to int, so 0.255 prints as
    // 25%.
    @Column(nullable = false, updatable = false)
    public double refundPercent;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal exchangeRate;

    @Override
    public String toString() {
        // Prints refundedFee/originalFee beside the original currency, then the replaced currency
        // and amount, the percent, and the exchange rate labelled original/replaced.
        return String.format(
                "{ExtOrderFeeRefund: orderId=%s, replace from %s (%s/%s) to %s %s, %d%%, exchange rate %s/%s = %s}",
                orderId, originalFeeCurrency, refundedFee, originalFee, replacedFeeCurrency, replacedFee,
                (int) (refundPercent * 100.0), originalFeeCurrency, replacedFeeCurrency, exchangeRate);
    }

}
