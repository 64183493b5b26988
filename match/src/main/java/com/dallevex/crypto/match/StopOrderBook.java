/*
 * Keeps one side's pending stop orders in a TreeSet ordered so the order nearest to triggering
 * comes first, plus a HashMap from seqId to item so a cancel can find its entry without scanning.
 * add and remove always update both structures together. getFirst and iterator read the sorted
 * set, and the dump methods render it as text.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.enums.OrderType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopOrderBook {

    static final int MAP_SIZE = 4096;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sell stops sort by triggerOn descending, so triggers 95 and 90 give 95 first; equal triggers
     * fall back to ascending seqId, which keeps distinct items from colliding in the set.
     */
    static final Comparator<StopOrderItem> SORT_STOP_SELL = new Comparator<StopOrderItem>() {
        public int compare(StopOrderItem o1, StopOrderItem o2) {
            int cmp = o2.triggerOn.compareTo(o1.triggerOn);
            return cmp == 0 ? Long.compare(o1.seqId, o2.seqId) : cmp;
        }
    };

    /**
     * Buy stops sort by triggerOn ascending, so triggers 105 and 110 give 105 first, with ties
     * again ordered by seqId.
     */
    static final Comparator<StopOrderItem> SORT_STOP_BUY = new Comparator<StopOrderItem>() {
        public int compare(StopOrderItem o1, StopOrderItem o2) {
            int cmp = o1.triggerOn.compareTo(o2.triggerOn);
            return cmp == 0 ? Long.compare(o1.seqId, o2.seqId) : cmp;
        }
    };

    public final OrderDirection direction;
    final TreeSet<StopOrderItem> book;
    final Map<Long, StopOrderItem> map;

    public StopOrderBook(OrderDirection direction) {
        this.direction = direction;
        this.book = new TreeSet<>(direction == OrderDirection.BUY ? SORT_STOP_BUY : SORT_STOP_SELL);
        this.map = new HashMap<>(MAP_SIZE);
    }

    public Iterator<StopOrderItem> iterator() {
        return this.book.iterator();
    }

    /**
     * Returns null when the book is empty.
     */
    public StopOrderItem getFirst() {
        Iterator<StopOrderItem> it = this.book.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * The set removal finds the item through the comparator, so triggerOn must not change while
     * the item is in the book. An unknown seqId returns null and logs a warning.
     */
    public StopOrderItem remove(Long seqId) {
        StopOrderItem item = this.map.remove(seqId);
        if (item != null) {
            book.remove(item);
            logger.info("remove ok: {}", item);
        } else {
            logger.warn("remove failed: {}", seqId);
        }
        return item;
    }

    public void add(StopOrderItem order) {
        this.map.put(order.seqId, order);
        this.book.add(order);
    }

    public int size() {
        return this.book.size();
    }

    public void dump() {
        int n = 0;
        for (StopOrderItem item : this.book) {
            n++;
            System.out.println(item);
            if (n >= 10) {
                break;
            }
        }
    }

    public void dump(StringBuilder buffer) {
        int n = 0;
        for (StopOrderItem item : this.book) {
            n++;
            buffer.append(item).append('\n');
            if (n >= 10) {
                break;
            }
        }
    }

    /**
     * Unlike dump, renders every item, e.g. "7 buy_limit 100 2 @ 105".
     */
    String[] dumps() {
        List<String> list = new ArrayList<>();
        for (StopOrderItem item : this.book) {
            String line = item.seqId + " " + item.orderMessage.type.name().toLowerCase() + " "
                    + priceAndAmount(item) + " @ " + item.triggerOn;
            list.add(line);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * BUY_MARKET shows only its price and SELL_MARKET only its amount; every other type shows
     * price then amount.
     */
    String priceAndAmount(StopOrderItem item) {
        if (item.orderMessage.type == OrderType.BUY_MARKET) {
            return "" + item.orderMessage.price;
        }
        if (item.orderMessage.type == OrderType.SELL_MARKET) {
            return "" + item.orderMessage.amount;
        }
        return item.orderMessage.price + " " + item.orderMessage.amount;
    }

}
