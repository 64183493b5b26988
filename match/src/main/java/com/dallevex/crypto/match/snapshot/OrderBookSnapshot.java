package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.match.OrderBook;
import com.dallevex.crypto.match.OrderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Snapshot of order book status.
 * 
 */
public class OrderBookSnapshot {

    /**
     * All items in the order book.
     */
    public List<OrderItemSnapshot> book;

    /**
     * Needed for JSON deserialization; book stays null until it is filled.
     */
    public OrderBookSnapshot() {
    }

    /**
     * Constructor.
     * 
     * @param orderBook
     *            The order item book to convert.
     */
    public OrderBookSnapshot(OrderBook orderBook) {
        // Items are copied in the set's iteration order, so the list keeps whatever order items()
        // gives.
        Set<OrderItem> set = orderBook.items();
        this.book = new ArrayList<>(set.size());
        for (OrderItem item : set) {
            this.book.add(new OrderItemSnapshot(item));
        }
    }
}
