/*
 * Pairs a trailing StopOrderItem with a copy of its base price taken at construction. The copy
 * stays fixed for sorting even after resetTrailing changes the wrapped item's base, so a new
 * wrapper is needed to pick up a new base. Equality and hashing use seqId and that copy.
 */
package com.dallevex.crypto.match;

import java.math.BigDecimal;

public final class TrailingStopItem {

    final long seqId;
    final BigDecimal trailingBasePrice;
    final StopOrderItem stopOrderItem;

    public TrailingStopItem(StopOrderItem stopOrderItem) {
        this.seqId = stopOrderItem.seqId;
        this.trailingBasePrice = stopOrderItem.trailingBasePrice;
        this.stopOrderItem = stopOrderItem;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TrailingStopItem) {
            TrailingStopItem item = (TrailingStopItem) o;
            return this.seqId == item.seqId && this.trailingBasePrice.compareTo(item.trailingBasePrice) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seqId) * 31 + this.trailingBasePrice.hashCode();
    }

    @Override
    public String toString() {
        return String.format("{TrailingStopItem: trailingBasePrice=%s, stopOrderItem=%s}", trailingBasePrice,
                stopOrderItem);
    }
}
