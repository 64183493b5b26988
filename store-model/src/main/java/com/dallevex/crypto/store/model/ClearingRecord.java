package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.ClearingType;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * One transfer to perform for a match or a cancel. done flips to true once the transfer is
 * cleared; unprocessed records are found by done at restart.
 */
@Entity
@Table(name = "clearing_records", indexes = { @Index(name = "IDX_DONE", columnList = "done") })
public class ClearingRecord extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public ClearingType type;

    @Column(nullable = false, updatable = false, length = 32)
    public TransferType transfer;

    @Column(nullable = false, updatable = false)
    public long takerOrderId;

    @Column(nullable = false, updatable = false)
    public long makerOrderId;

    @Column(nullable = false, updatable = false)
    public long fromUserId;

    @Column(nullable = false, updatable = false)
    public long fromAccountId;

    @Column(nullable = false, updatable = false)
    public long toUserId;

    @Column(nullable = false, updatable = false)
    public long toAccountId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal transferAmount;

    @Column(nullable = false)
    public boolean done;

    // The order status columns are null when the record carries no status for that side, and the
    // filled amount and fee are null when the record adds nothing to them.
    @Column(nullable = true, updatable = false, length = 32)
    public OrderStatus takerOrderStatus;

    @Column(nullable = true, updatable = false, precision = 36, scale = 18)
    public BigDecimal takerFilledAmount;

    @Column(nullable = true, updatable = false, precision = 36, scale = 18)
    public BigDecimal takerFee;

    @Column(nullable = true, updatable = false, length = 32)
    public OrderStatus makerOrderStatus;

    @Column(nullable = true, updatable = false, precision = 36, scale = 18)
    public BigDecimal makerFilledAmount;

    @Column(nullable = true, updatable = false, precision = 36, scale = 18)
    public BigDecimal makerFee;

    @Override
    public String toString() {
        return String.format(
                "{ClearingRecord: id=%s, type=%s, transfer=%s, taker=%s, maker=%s, %s %s from %s/%s to %s/%s, takerOrderStatus=%s, makerOrderStatus=%s, done=%s}",
                this.id, this.type, this.transfer, this.takerOrderId, this.makerOrderId, this.currency,
                this.transferAmount, this.fromUserId, this.fromAccountId, this.toUserId, this.toAccountId,
                this.takerOrderStatus, this.makerOrderStatus, this.done);
    }
}
