/*
 * Builds and maintains one symbol's candlestick bars at second, minute, hour and day resolution
 * from individual trades. initBars seeds the four deques from stored bars and rolls each finer
 * level up into the next coarser one. addTickMessage then folds live ticks into the newest bar of
 * every level and returns an AffectedBars naming the bars that changed and the bars that were
 * closed. The deques are shared mutable state that the service in the same package reads directly,
 * and bars must arrive in ascending start time.
 */
package com.dallevex.crypto.quotation;

import com.dallevex.crypto.enums.BarType;
import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.quotation.util.EvictingDeque;
import com.dallevex.crypto.store.model.Bar;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聚合Tick数据为秒、分、时、天的K线数据。
 */
public class QuotationCache {

    /**
     * Used only by startOfDay, so day bars begin at local midnight in this zone while second,
     * minute and hour bars are aligned on whole epoch milliseconds.
     */
    final ZoneId zoneId;

    /**
     * Each deque holds bars oldest first, and peekLast gives the bar currently open; each is
     * constructed with its type's maxRecentItems.
     */
    final EvictingDeque<Bar> secondBars = new EvictingDeque<>(BarType.K_1_SEC.maxRecentItems);
    final EvictingDeque<Bar> minuteBars = new EvictingDeque<>(BarType.K_1_MIN.maxRecentItems);
    final EvictingDeque<Bar> hourBars = new EvictingDeque<>(BarType.K_1_HOUR.maxRecentItems);
    final EvictingDeque<Bar> dayBars = new EvictingDeque<>(BarType.K_1_DAY.maxRecentItems);

    public QuotationCache(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Expects bars in ascending startTime. Each bar is appended to its own level and rolled into
     * the next coarser level, except K_1_DAY, which has no coarser level. Calling it from coarse
     * to fine means the roll-up meets any stored coarser bars already in place.
     */
    public void initBars(BarType type, List<Bar> bars) {
        switch (type) {

        case K_1_SEC:
            bars.forEach((bar) -> {
                this.secondBars.addLast(bar);
                Bar lastMinute = this.minuteBars.peekLast();
                if (lastMinute == null) {
                    lastMinute = minuteBarFromSecond(bar);
                    this.minuteBars.addLast(lastMinute);
                } else {
                    // Worked example: with the last minute bar at 1519278180000, a second bar at
                    // 1519278236000 falls inside [1519278180000, 1519278240000) and is merged,
                    // while one at 1519278240000 starts a new minute bar. A bar earlier than the
                    // current minute matches neither branch and only goes into secondBars.
                    if (bar.startTime >= lastMinute.startTime && bar.startTime < lastMinute.startTime + 60_000) {
                        // bar begin在当前分钟，merge:
                        lastMinute.merge(bar);
                    } else if (bar.startTime >= lastMinute.startTime + 60_000) {
                        // bar begin在下一分钟:
                        lastMinute = minuteBarFromSecond(bar);
                        this.minuteBars.addLast(lastMinute);
                    }
                }
            });
            break;

        case K_1_MIN:
            bars.forEach((bar) -> {
                this.minuteBars.addLast(bar);
                Bar lastHour = this.hourBars.peekLast();
                if (lastHour == null) {
                    lastHour = hourBarFromMinute(bar);
                    this.hourBars.addLast(lastHour);
                } else {
                    // Same rule one level up with a 3,600,000 ms window; an earlier bar is kept in
                    // minuteBars but not rolled up.
                    if (bar.startTime >= lastHour.startTime && bar.startTime < lastHour.startTime + 3600_000) {
                        // bar begin在当前小时，merge:
                        lastHour.merge(bar);
                    } else if (bar.startTime >= lastHour.startTime + 3600_000) {
                        // bar begin在下一小时:
                        lastHour = hourBarFromMinute(bar);
                        this.hourBars.addLast(lastHour);
                    }
                }
            });
            break;

        case K_1_HOUR:
            bars.forEach((bar) -> {
                this.hourBars.addLast(bar);
                Bar lastDay = this.dayBars.peekLast();
                if (lastDay == null) {
                    lastDay = dayBarFromHour(bar);
                    this.dayBars.addLast(lastDay);
                } else {
                    // The window is a fixed 86,400,000 ms from the local-midnight start computed
                    // by startOfDay.
                    if (bar.startTime >= lastDay.startTime && bar.startTime < lastDay.startTime + 86400_000) {
                        // bar begin在当天，merge:
                        lastDay.merge(bar);
                    } else if (bar.startTime >= lastDay.startTime + 86400_000) {
                        // bar begin在次日:
                        lastDay = dayBarFromHour(bar);
                        this.dayBars.addLast(lastDay);
                    }
                }
            });
            break;

        case K_1_DAY:
            bars.forEach((bar) -> {
                this.dayBars.addLast(bar);
            });
            break;

        default:
            // Reached only if BarType has a constant not listed above.
            throw new RuntimeException("Not all BarType are processed.");
        }
    }

    final static Bar[] EMPTY_BARS = new Bar[0];

    /**
     * Folds one tick into the second, minute, hour and day bars, in that order. Each level takes
     * its window from the bar just produced by the level below, but adds the tick itself, since
     * that bar already holds the earlier ticks of its period. barsToUpdate holds bars whose
     * content changed, and barsToPersist holds bars that were closed. An early return leaves the
     * coarser levels untouched for this tick.
     */
    public AffectedBars addTickMessage(TickMessage tick) {
        // Truncates to the whole second, e.g. createdAt 1519278236789 becomes 1519278236000, which
        // matches the startTime given by secondBarFromTickMessage.
        long tickNormalizedTime = tick.createdAt / 1000 * 1000;
        Bar lastSecond = this.secondBars.peekLast();
        Bar lastMinute = minuteBars.peekLast();
        Bar lastHour = hourBars.peekLast();
        Bar lastDay = dayBars.peekLast();
        AffectedBars affected = new AffectedBars();

        if (lastSecond == null) {
            // when bars are empty:
            lastSecond = secondBarFromTickMessage(tick);
            secondBars.addLast(lastSecond);
            affected.addBarToUpdate(lastSecond);
        } else {
            // A tick older than the open second bar is dropped and nothing is reported, so no
            // level changes.
            if (tickNormalizedTime < lastSecond.startTime) {
                // wrong sequence!
                return affected;
            }
            if (tickNormalizedTime == lastSecond.startTime) {
                lastSecond.add(tick.price, tick.amount);
                affected.addBarToUpdate(lastSecond);
            } else {
                // A tick in a later second closes the open second bar; a gap of several seconds
                // creates no empty bars in between.
                affected.addBarToPersist(lastSecond);
                // create new bar in this second:
                lastSecond = secondBarFromTickMessage(tick);
                secondBars.addLast(lastSecond);
                affected.addBarToUpdate(lastSecond);
            }
        }

        // An empty deque at a coarser level is seeded from the bar just produced by the level
        // below it, carrying over that bar's values.
        if (lastMinute == null) {
            lastMinute = minuteBarFromSecond(lastSecond);
            minuteBars.addLast(lastMinute);
            affected.addBarToUpdate(lastMinute);
        } else {
            // Worked example: a minute bar at 1519278180000 ends at 1519278240000; a second bar at
            // 1519278239000 stays in it, and one at 1519278240000 closes it.
            long lastMinuteEnd = lastMinute.startTime + 60_000;
            if (lastSecond.startTime >= lastMinute.startTime && lastSecond.startTime < lastMinuteEnd) {
                // second在当前分钟内, merge到lastMinute:
                lastMinute.add(tick.price, tick.amount);
                affected.addBarToUpdate(lastMinute);
            } else if (lastSecond.startTime >= lastMinuteEnd) {
                // until a bar at next minute, save last minute:
                affected.addBarToPersist(lastMinute);
                // create new bar in this minute:
                lastMinute = minuteBarFromSecond(lastSecond);
                minuteBars.addLast(lastMinute);
                affected.addBarToUpdate(lastMinute);
            } else {
                // wrong minute!
                return affected;
            }
        }

        if (lastHour == null) {
            lastHour = hourBarFromMinute(lastMinute);
            hourBars.addLast(lastHour);
            affected.addBarToUpdate(lastHour);
        } else {
            // Hour windows run 3,600,000 ms from the hour bar's start, and the test uses the
            // minute bar's start, which is already truncated to a whole minute.
            long lastHourEnd = lastHour.startTime + 3600_000;
            if (lastMinute.startTime >= lastHour.startTime && lastMinute.startTime < lastHourEnd) {
                // minute在当前小时内, merge到lastHour:
                lastHour.add(tick.price, tick.amount);
                affected.addBarToUpdate(lastHour);
            } else if (lastMinute.startTime >= lastHourEnd) {
                // until a bar at next hour, save last hour:
                affected.addBarToPersist(lastHour);
                // create new bar in this hour:
                lastHour = hourBarFromMinute(lastMinute);
                hourBars.addLast(lastHour);
                affected.addBarToUpdate(lastHour);
            } else {
                // wrong hour!
                return affected;
            }
        }

        if (lastDay == null) {
            lastDay = dayBarFromHour(lastHour);
            dayBars.addLast(lastDay);
            affected.addBarToUpdate(lastDay);
        } else {
            // Compares the hour bar's start against a day window of 86,400,000 ms that begins at
            // local midnight.
            long lastDayEnd = lastDay.startTime + 86400_000;
            if (lastHour.startTime >= lastDay.startTime && lastHour.startTime < lastDayEnd) {
                // hour在当天内, merge到lastDay:
                lastDay.add(tick.price, tick.amount);
                affected.addBarToUpdate(lastDay);
            } else if (lastHour.startTime >= lastDayEnd) {
                // until a bar at next day, save last day:
                affected.addBarToPersist(lastDay);
                // create new bar in this day:
                lastDay = dayBarFromHour(lastHour);
                dayBars.addLast(lastDay);
                affected.addBarToUpdate(lastDay);
            } else {
                // wrong day!
                return affected;
            }
        }
        // Reached when all four levels were updated or created for this tick.
        return affected;
    }

    /**
     * Seeds a new second bar with the tick's price as open, high, low and close, and the tick's
     * amount as its volume.
     */
    Bar secondBarFromTickMessage(TickMessage tick) {
        Bar bar = new Bar();
        bar.type = BarType.K_1_SEC;
        bar.startTime = tick.createdAt / 1000 * 1000;
        bar.symbol = tick.symbol;
        bar.openPrice = tick.price;
        bar.highPrice = tick.price;
        bar.lowPrice = tick.price;
        bar.closePrice = tick.price;
        bar.amount = tick.amount;
        return bar;
    }

    Bar minuteBarFromSecond(Bar second) {
        Bar bar = new Bar();
        bar.type = BarType.K_1_MIN;
        // Truncates to the minute: 1519278236000 / 60000 = 25321303, and times 60000 that gives
        // 1519278180000.
        bar.startTime = second.startTime / 60_000 * 60_000;
        copy(bar, second);
        return bar;
    }

    Bar hourBarFromMinute(Bar minute) {
        Bar bar = new Bar();
        bar.type = BarType.K_1_HOUR;
        // Truncates to the hour: 1519278180000 becomes 1519275600000, i.e. 422021 whole hours
        // since the epoch.
        bar.startTime = minute.startTime / 3600_000 * 3600_000;
        copy(bar, minute);
        return bar;
    }

    Bar dayBarFromHour(Bar hour) {
        Bar bar = new Bar();
        bar.type = BarType.K_1_DAY;
        bar.startTime = startOfDay(hour.startTime);
        copy(bar, hour);
        return bar;
    }

    /**
     * Copies symbol, prices and amount but not type or startTime, which each caller sets itself
     * beforehand, so a new coarser bar starts with the finer bar's values.
     */
    void copy(Bar target, Bar source) {
        target.symbol = source.symbol;
        target.openPrice = source.openPrice;
        target.highPrice = source.highPrice;
        target.lowPrice = source.lowPrice;
        target.closePrice = source.closePrice;
        target.amount = source.amount;
    }

    long startOfDay(long ts) {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), this.zoneId);
        // Takes the calendar date of ts in zoneId and returns the epoch milliseconds of that
        // date's first moment in the same zone.
        return zdt.toLocalDate().atStartOfDay(this.zoneId).toEpochSecond() * 1000L;
    }

    @Override
    public String toString() {
        return String.format("{QuotationCache: %s secondBars, %s minuteBars, %s hourBars, %s dayBars}",
                this.secondBars.size(), this.minuteBars.size(), this.hourBars.size(), this.dayBars.size());
    }

    /**
     * Collects the outcome of one addTickMessage call; both lists stay null until their first add,
     * so a tick that changes nothing allocates neither list.
     */
    public static class AffectedBars {

        private List<Bar> barsToPersist = null;
        private List<Bar> barsToUpdate = null;

        public void addBarToPersist(Bar bar) {
            // Bars with a positive id are not queued for saving; the factory methods in this class
            // never set id on the bars they build.
            if (bar.id > 0) {
                return;
            }
            if (this.barsToPersist == null) {
                this.barsToPersist = new ArrayList<>(5);
            }
            this.barsToPersist.add(bar);
        }

        public void addBarToUpdate(Bar bar) {
            if (this.barsToUpdate == null) {
                this.barsToUpdate = new ArrayList<>(5);
            }
            this.barsToUpdate.add(bar);
        }

        public List<Bar> getBarsToPersist() {
            // Returns Collections.emptyList() when nothing was added, which is immutable, so
            // callers must not add to the result.
            return this.barsToPersist == null ? Collections.emptyList() : this.barsToPersist;
        }

        public List<Bar> getBarsToUpdate() {
            return this.barsToUpdate == null ? Collections.emptyList() : this.barsToUpdate;
        }
    }
}
