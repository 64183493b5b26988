/*
 * Tracks one side's trailing stops in a TreeSet sorted by base price, with a seqId map beside it.
 * When the market moves the way a trigger should follow, removeToBeUpdatedItems detaches the
 * affected wrappers from the front of the set and returns them. They stay in the map, so getItem
 * still finds them and removeItem still clears them. addItem builds a fresh wrapper from the
 * item's current base and replaces the map entry, which re-sorts an order after resetTrailing.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.OrderDirection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailingStopList {

    static final int MAP_SIZE = 4096;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sell side sorts bases ascending, lowest first, with ties broken by seqId.
     */
    static final Comparator<TrailingStopItem> SORT_TRAILING_STOP_SELL = new Comparator<TrailingStopItem>() {
        public int compare(TrailingStopItem o1, TrailingStopItem o2) {
            int n = o1.trailingBasePrice.compareTo(o2.trailingBasePrice);
            return n == 0 ? Long.compare(o1.seqId, o2.seqId) : n;
        }
    };

    /**
     * Buy side sorts bases descending, highest first.
     */
    static final Comparator<TrailingStopItem> SORT_TRAILING_STOP_BUY = new Comparator<TrailingStopItem>() {
        public int compare(TrailingStopItem o1, TrailingStopItem o2) {
            int n = o2.trailingBasePrice.compareTo(o1.trailingBasePrice);
            return n == 0 ? Long.compare(o1.seqId, o2.seqId) : n;
        }
    };

    public final OrderDirection direction;
    final TreeSet<TrailingStopItem> sorted;
    final Map<Long, TrailingStopItem> map;

    /**
     * Returned when nothing qualifies, to avoid allocating on every call; it is immutable, so
     * callers must not add to the result.
     */
    static final List<TrailingStopItem> EMPTY = Collections.emptyList();

    public TrailingStopList(OrderDirection direction) {
        this.direction = direction;
        this.sorted = new TreeSet<>(
                direction == OrderDirection.BUY ? SORT_TRAILING_STOP_BUY : SORT_TRAILING_STOP_SELL);
        this.map = new HashMap<>(MAP_SIZE);
    }

    public int size() {
        return this.sorted.size();
    }

    public TrailingStopItem getItem(long seqId) {
        return this.map.get(seqId);
    }

    /**
     * The set lookup uses the wrapper's own copied base, so it still matches after the wrapped
     * item's base has moved. Once removeToBeUpdatedItems has taken the wrapper out of the set,
     * only the map entry is left to remove.
     */
    public TrailingStopItem removeItem(long seqId) {
        TrailingStopItem item = this.map.remove(seqId);
        if (item != null) {
            this.sorted.remove(item);
            logger.info("remove ok: {}", item);
        } else {
            logger.warn("remove failed: {}", seqId);
        }
        return item;
    }

    public void addItem(StopOrderItem stopOrderItem) {
        TrailingStopItem wrap = new TrailingStopItem(stopOrderItem);
        this.sorted.add(wrap);
        this.map.put(stopOrderItem.seqId, wrap);
    }

    /**
     * A buy stop is collected when the market falls below its base, so the trigger at base +
     * distance can follow it down. A sell stop is collected when the market rises above its base.
     * Those bases sit first in the set, so each scan stops at the first item that does not
     * qualify.
     */
    public List<TrailingStopItem> removeToBeUpdatedItems(BigDecimal marketPrice) {
        List<TrailingStopItem> list = null;
        if (this.direction == OrderDirection.BUY) {
            // sort descending: 1000 -> 900 -> 800...
            for (Iterator<TrailingStopItem> it = sorted.iterator(); it.hasNext();) {
                TrailingStopItem item = it.next();
                // Bases 1000, 900, 800 at market 850 collect 1000 and 900, then stop at 800; a
                // base equal to the market stays.
                if (item.trailingBasePrice.compareTo(marketPrice) <= 0) {
                    break;
                }
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(item);
                // Removing through the iterator lets the set change mid-scan without a
                // ConcurrentModificationException.
                it.remove();
            }
            return list == null ? EMPTY : list;
        }
        // sort ascending: 800 -> 900 -> 1000...
        for (Iterator<TrailingStopItem> it = this.sorted.iterator(); it.hasNext();) {
            TrailingStopItem item = it.next();
            // Bases 800, 900, 1000 at market 950 collect 800 and 900, then stop at 1000.
            if (item.trailingBasePrice.compareTo(marketPrice) >= 0) {
                break;
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(item);
            it.remove();
        }
        return list == null ? EMPTY : list;
    }

    /**
     * Lists every entry, reading the wrapped item's live trigger, base and distance rather than
     * the wrapper's copy.
     */
    public String[] dumps() {
        List<String> list = new ArrayList<>();
        for (Iterator<TrailingStopItem> it = this.sorted.iterator(); it.hasNext();) {
            TrailingStopItem item = it.next();
            String line = item.seqId + " " //
                    + item.stopOrderItem.orderMessage.type.name().toLowerCase() + " " //
                    + priceOrAmount(item) //
                    + " @ " + item.stopOrderItem.triggerOn //
                    + " # " + item.stopOrderItem.trailingBasePrice //
                    + " # " + item.stopOrderItem.trailingDistance;
            list.add(line);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Buy trailing stops show the order price and sell ones the amount.
     */
    BigDecimal priceOrAmount(TrailingStopItem item) {
        return item.stopOrderItem.direction == OrderDirection.BUY //
                ? item.stopOrderItem.orderMessage.price //
                : item.stopOrderItem.orderMessage.amount;
    }

    /**
     * Shows at most 10 entries with the wrapper's copied base, then a count of the rest; 13 items
     * give ten lines and "more 3 items...".
     */
    public String dump() {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("TrailingStopList sorted by base (").append(direction == OrderDirection.BUY ? "H -> L" : "L -> H")
                .append(")\n--------------------------------------------------\n");
        Iterator<TrailingStopItem> it = sorted.iterator();
        int n = 0;
        while (it.hasNext()) {
            if (n >= 10) {
                break;
            }
            n++;
            TrailingStopItem item = it.next();
            sb.append(String.format("%s seqId=%s, triggerOn=%s, distance=%s, base=%s\n", //
                    item.stopOrderItem.direction, item.seqId, //
                    item.stopOrderItem.triggerOn, //
                    item.stopOrderItem.trailingDistance, //
                    item.trailingBasePrice));
        }
        if (it.hasNext()) {
            int more = sorted.size() - n;
            sb.append("more ").append(more).append(" items...\n");
        }
        sb.append("--------------------------------------------------\n");
        return sb.toString();
    }
}
