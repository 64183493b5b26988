package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One trade. createdAt is the match time from the message, and together with both order ids it
 * identifies a tick that was already saved.
 */
@Entity
@Table(name = "ticks", uniqueConstraints = { @UniqueConstraint(name = "UNI_TIME_TAKER_MAKER", columnNames = {
        "createdAt", "takerOrderId", "makerOrderId" }) })
public class Tick extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Column(nullable = false, updatable = false)
    public long takerOrderId;

    @Column(nullable = false, updatable = false)
    public long makerOrderId;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal price;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;
}
