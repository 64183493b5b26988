package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.match.StopOrderBook;
import com.dallevex.crypto.match.StopOrderItem;
import com.dallevex.crypto.message.OrderMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Snapshot of stop order book status.
 * 
 */
public class StopOrderBookSnapshot {

    /**
     * Order direction.
     */
    public OrderDirection direction;

    /**
     * All items in the order book.
     */
    public List<OrderMessage> book;

    /**
     * Needed for JSON deserialization; direction and book stay unset until filled.
     */
    public StopOrderBookSnapshot() {
    }

    /**
     * Constructor.
     * 
     * @param stopOrderBook
     *            The order item book to convert.
     */
    public StopOrderBookSnapshot(StopOrderBook stopOrderBook) {
        this.direction = stopOrderBook.direction;
        Iterator<StopOrderItem> it = stopOrderBook.iterator();
        // size() only sets the initial capacity. The list holds the original OrderMessage objects,
        // not copies, in iterator order.
        this.book = new ArrayList<>(stopOrderBook.size());
        while (it.hasNext()) {
            this.book.add(it.next().orderMessage);
        }
    }
}
