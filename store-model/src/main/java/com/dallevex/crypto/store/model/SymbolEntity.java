/*
 * JPA mapping for the symbols table. Each row pairs a base and a quote currency with their scales
 * and minimums, a trading window from startTime to endTime, a display order and meta. getName
 * joins the two names into the symbol name that toString prints.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Stored symbol definition, unique on base and quote. Names, scales and the sequence index are
 * fixed at insert; minimums, times, display order and meta may be updated.
 */
@Entity
@Table(name = "symbols", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_BASE_QUOTE", columnNames = { "baseName", "quoteName" }) })
public class SymbolEntity extends AbstractEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String type;

    @Column(nullable = false, updatable = false, length = 32)
    public String baseName;

    @Column(nullable = false, updatable = false)
    public int baseScale;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal baseMinimum;

    @Column(nullable = false, updatable = false, length = 32)
    public String quoteName;

    @Column(nullable = false, updatable = false)
    public int quoteScale;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal quoteMinimum;

    // startTime and endTime are updatable, so the trading window can be moved on the existing row
    // without inserting a new one.
    @Column(nullable = false)
    public long startTime;

    @Column(nullable = false)
    public long endTime;

    @Column(nullable = false, updatable = false)
    public int sequenceIndex;

    @Column(nullable = false)
    public int displayOrder;

    // JSON object of string values; empty means none.
    @Column(nullable = false, length = 1000)
    public String meta;

    @Transient
    public String getName() {
        // Joins the names with an underscore: baseName BTC and quoteName USDT give BTC_USDT.
        // @Transient keeps this getter out of the column mapping.
        return this.baseName + "_" + this.quoteName;
    }

    @Override
    public String toString() {
        return String.format("{SymbolEntity: %s, sequenceIndex=%s, startTime=%s, endTime=%s}", getName(),
                this.sequenceIndex, this.startTime, this.endTime);
    }
}
