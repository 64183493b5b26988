package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.OrderDirection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * One side of the order book, kept in match priority: buy orders from the highest price down, sell
 * orders from the lowest price up, and orders at the same price by seqId.
 */
public class OrderBook {

    static final Comparator<OrderItem> SORT_BUY = new Comparator<OrderItem>() {
        public int compare(OrderItem o1, OrderItem o2) {
            int cmp = o2.price.compareTo(o1.price);
            return cmp == 0 ? Long.compare(o1.seqId, o2.seqId) : cmp;
        }
    };

    static final Comparator<OrderItem> SORT_SELL = new Comparator<OrderItem>() {
        public int compare(OrderItem o1, OrderItem o2) {
            int cmp = o1.price.compareTo(o2.price);
            return cmp == 0 ? Long.compare(o1.seqId, o2.seqId) : cmp;
        }
    };

    /**
     * Keyed by the comparator, not by hashCode: OrderItem.hashCode depends on the price's scale
     * while equals does not. Mapping each key to itself lets remove() hand back the stored item,
     * with its remaining amount, when given a probe built from seqId and price.
     */
    final TreeMap<OrderItem, OrderItem> book;

    public OrderBook(OrderDirection direction) {
        this.book = new TreeMap<>(direction == OrderDirection.BUY ? SORT_BUY : SORT_SELL);
    }

    /**
     * First item in match priority, or null when the book is empty.
     */
    public OrderItem getFirst() {
        return this.book.isEmpty() ? null : this.book.firstKey();
    }

    public void add(OrderItem item) {
        this.book.put(item, item);
    }

    /**
     * Returns the stored item equal to the given one, or null if the book has none.
     */
    public OrderItem remove(OrderItem item) {
        return this.book.remove(item);
    }

    /**
     * All items in match priority; a live view of the book.
     */
    public Set<OrderItem> items() {
        return this.book.keySet();
    }

    public int size() {
        return this.book.size();
    }

    /**
     * Amounts summed per price, best price first, at most maxDepth prices. Hidden orders are left
     * out of the depth.
     */
    public List<OrderSnapshot> getSnapshot(int maxDepth) {
        List<OrderSnapshot> list = new ArrayList<>();
        BigDecimal price = null;
        BigDecimal amount = null;
        for (OrderItem item : this.book.keySet()) {
            if (item.hidden) {
                continue;
            }
            if (price != null && price.compareTo(item.price) == 0) {
                amount = amount.add(item.amount);
                continue;
            }
            if (price != null) {
                list.add(new OrderSnapshot(price, amount));
                if (list.size() >= maxDepth) {
                    return list;
                }
            }
            price = item.price;
            amount = item.amount;
        }
        if (price != null) {
            list.add(new OrderSnapshot(price, amount));
        }
        return list;
    }

    /**
     * Prints the first 10 items. reverse prints them worst first, so a sell book printed above the
     * market price ends with its best order.
     */
    public void dump(boolean reverse) {
        for (OrderItem item : top10(reverse)) {
            System.out.println(item);
        }
    }

    public void dump(StringBuilder buffer, boolean reverse) {
        for (OrderItem item : top10(reverse)) {
            buffer.append(item).append('\n');
        }
    }

    List<OrderItem> top10(boolean reverse) {
        List<OrderItem> list = new ArrayList<>(10);
        for (OrderItem item : this.book.keySet()) {
            if (list.size() >= 10) {
                break;
            }
            list.add(item);
        }
        if (reverse) {
            Collections.reverse(list);
        }
        return list;
    }
}
