/*
 * Tests the match priority of buy and sell books, and that removing with a probe of seqId and
 * price returns the stored item.
 */
package com.dallevex.crypto.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallevex.crypto.enums.OrderDirection;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class OrderBookTest {

    @Test
    public void bestPriceFirstThenEarliestSeqId() {
        OrderBook book = new OrderBook(OrderDirection.BUY);
        book.add(item(OrderDirection.BUY, 1, "99"));
        book.add(item(OrderDirection.BUY, 3, "100"));
        book.add(item(OrderDirection.BUY, 2, "100"));
        // Both 100 bids beat 99, and seqId 2 leads even though it was added after seqId 3.
        assertEquals(2, book.getFirst().seqId);
        OrderBook sellBook = new OrderBook(OrderDirection.SELL);
        sellBook.add(item(OrderDirection.SELL, 1, "101"));
        sellBook.add(item(OrderDirection.SELL, 2, "100.5"));
        // A sell book puts the lower price 100.5 first.
        assertEquals(2, sellBook.getFirst().seqId);
    }

    @Test
    public void cancelRemovesStoredItemWithItsRemainingAmount() {
        OrderBook book = new OrderBook(OrderDirection.SELL);
        OrderItem stored = item(OrderDirection.SELL, 7, "100.00");
        book.add(stored);
        // Changing amount after insertion must not stop the lookup from finding the item.
        stored.amount = new BigDecimal("0.4");
        // the cancel builds its probe from refSeqId and the price, with no amount:
        OrderItem probe = new OrderItem(OrderDirection.SELL, 7, 7, 1, new BigDecimal("100"), null, 0, 0);
        // Probe price 100 and stored price 100.00 compare equal, so the stored item itself comes
        // back.
        assertSame(stored, book.remove(probe));
        assertEquals(0, book.size());
    }

    static OrderItem item(OrderDirection direction, long seqId, String price) {
        return new OrderItem(direction, seqId, seqId, 1, new BigDecimal(price), BigDecimal.ONE, 0, 0);
    }
}
