package com.dallevex.crypto.enums;

import com.dallevex.crypto.util.DateTimeUtil;

import java.time.Instant;
import java.time.ZoneId;

/**
 * K-line bar periods, each with how many recent bars are kept.
 */
public enum BarType {

    /** One second; the last hour is kept. */
    K_1_SEC(1000L, 3600),

    /** One minute; the last day is kept, which the 24-hour summary is built from. */
    K_1_MIN(60_000L, 1440),

    /** One hour; the last 30 days are kept. */
    K_1_HOUR(3600_000L, 720),

    /** One day, starting at midnight in the configured zone; the last 3 years are kept. */
    K_1_DAY(86400_000L, 1095);

    public final long period;

    public final int maxRecentItems;

    BarType(long period, int maxRecentItems) {
        this.period = period;
        this.maxRecentItems = maxRecentItems;
    }

    /**
     * The start time of the bar holding ts.
     */
    public long normalize(long ts) {
        if (this == K_1_DAY) {
            ZoneId zoneId = DateTimeUtil.getZoneId();
            return Instant.ofEpochMilli(ts).atZone(zoneId).toLocalDate().atStartOfDay(zoneId).toEpochSecond() * 1000L;
        }
        return ts / this.period * this.period;
    }

    /**
     * Bars starting at or before this time are older than the kept window that ends at ts.
     */
    public long getOldestStartTime(long ts) {
        return ts - this.period * this.maxRecentItems;
    }
}
