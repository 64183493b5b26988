package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.DepositStatus;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * One row per deposit reported by the wallet, unique on uniqueId. Status and the counters change
 * as confirmations and cancellations arrive.
 */
@Entity
@Table(name = "deposit_results", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_UNIQUE_ID", columnNames = { "uniqueId" }) }, indexes = {
                @Index(name = "IDX_USER_ID", columnList = "userId") })
public class DepositResult extends AbstractEntity {

    @Column(nullable = false, length = 32)
    public DepositStatus status;

    // The to-address is encrypted with userId as its key, so userId never changes.
    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false, length = 200)
    public String uniqueId;

    @Column(nullable = false, updatable = false, length = 1000)
    public String encryptedToAddress;

    @Column(nullable = false, updatable = false)
    public boolean shouldAudit;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    @Column(nullable = false)
    public int confirms;

    @Column(nullable = false, updatable = false)
    public int minimumConfirms;

    // How many times the deposit was cancelled and credited.
    @Column(nullable = false)
    public int cancelled;

    @Column(nullable = false)
    public int deposited;

    @Transient
    public String getToAddress() {
        return EncryptService.decryptWithRefId(this.userId, this.encryptedToAddress);
    }

    @Override
    public String toString() {
        return String.format("{DepositResult: id=%s, userId=%s, %s=%s, status=%s, confirms=%s/%s, uniqueId=%s}",
                this.id, this.userId, this.currency, this.amount, this.status, this.confirms, this.minimumConfirms,
                this.uniqueId);
    }
}
