/*
 * Persistent candlestick bar with one row per start time, bar type and symbol, holding open, high,
 * low, close and traded amount. A bar grows in place: add folds in single trades and merge folds
 * in finer bars, both leaving the open price fixed. getBarData flattens the bar to numbers, and
 * toString prints the start time at the bar's own granularity.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.BarType;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows at most one row per startTime, type and symbol, so a second insert
 * for the same period fails at the database.
 */
@Entity
@Table(name = "bars", uniqueConstraints = { //
		@UniqueConstraint(name = "UNI_START_TYPE_SYMBOL", columnNames = { "startTime", "type", "symbol" }) //
})
public class Bar extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public BarType type;

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Column(nullable = false, updatable = false)
    public long startTime;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal openPrice;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal highPrice;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal lowPrice;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal closePrice;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    // Folds one trade into the bar and leaves openPrice as it is. Example: high 10, low 8, amount
    // 5, then add(11, 2) gives close 11, high 11, low 8, amount 7. highPrice, lowPrice and amount
    // must already be set, since max, min and add are called on them.
    public void add(BigDecimal price, BigDecimal amount) {
        this.closePrice = price;
        this.highPrice = this.highPrice.max(price);
        this.lowPrice = this.lowPrice.min(price);
        this.amount = this.amount.add(amount);
    }

    // Folds a later bar of a finer type into this one, the same way as add but with the other
    // bar's close, high, low and amount.
    public void merge(Bar bar) {
        this.closePrice = bar.closePrice;
        this.highPrice = this.highPrice.max(bar.highPrice);
        this.lowPrice = this.lowPrice.min(bar.lowPrice);
        this.amount = this.amount.add(bar.amount);
    }

    @Transient
    public Number[] getBarData() {
        // The order is start time, open, high, low, close, amount, with startTime boxed to a Long.
        return new Number[] { this.startTime, this.openPrice, this.highPrice, this.lowPrice, this.closePrice,
                this.amount };
    }

    public String toString(ZoneId zoneId) {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.startTime), zoneId);
        // The pattern is looked up in FORMATTERS by bar type, so a minute bar prints day of month
        // plus hour and minute, and a day bar prints year-month-day.
        String time = FORMATTERS.get(this.type).format(zdt);
        return String.format("{Bar: symbol=%s, type=%s, O=%s, H=%s, L=%s, C=%s, amount=%s, startTime=%s}", //
                this.symbol, this.type, this.openPrice, this.highPrice, this.lowPrice, this.closePrice, this.amount,
                time);
    }

    @Override
    public String toString() {
        // Uses the JVM default zone, so the printed time can differ between machines.
        return toString(ZoneId.systemDefault());
    }

    private static final Map<BarType, DateTimeFormatter> FORMATTERS = MapUtil.of(BarType.K_1_SEC,
            DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US), BarType.K_1_MIN,
            DateTimeFormatter.ofPattern("dd HH:mm", Locale.US), BarType.K_1_HOUR,
            DateTimeFormatter.ofPattern("MM-dd HH", Locale.US), BarType.K_1_DAY,
            DateTimeFormatter.ofPattern("yy-MM-dd", Locale.US));
}
