/*
 * Wraps one stop order message with its direction, seqId and trigger price. A plain stop copies
 * triggerOn from the message. A trailing stop reads the message's triggerOn as a distance and
 * derives its trigger from a base market price, which resetTrailing moves. Equality and hashing
 * use seqId and triggerOn, so the trigger must stay fixed while the item is in a hashed
 * collection.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.message.OrderMessage;

import java.math.BigDecimal;

public final class StopOrderItem {

    public final OrderDirection direction;
    public BigDecimal triggerOn;
    public BigDecimal trailingBasePrice;
    public final BigDecimal trailingDistance;
    public final long seqId;
    public final boolean isTrailing;
    public final OrderMessage orderMessage;

    public StopOrderItem(OrderMessage orderMessage, BigDecimal marketPrice) {
        // BUY_LIMIT and BUY_MARKET are buy stops; every other type is treated as a sell.
        this.direction = (orderMessage.type == OrderType.BUY_LIMIT //
                || orderMessage.type == OrderType.BUY_MARKET) //
                        ? OrderDirection.BUY
                        : OrderDirection.SELL;
        this.isTrailing = OrderFeature.hasFeature(orderMessage.features, OrderFeature.TRAILING_STOP);
        if (this.isTrailing) {
            // trailingDistance has to be set before resetTrailing runs, because resetTrailing
            // reads it.
            this.trailingDistance = orderMessage.triggerOn;
            resetTrailing(marketPrice);
        } else {
            this.trailingDistance = null;
            this.trailingBasePrice = null;
            this.triggerOn = orderMessage.triggerOn;
        }
        this.seqId = orderMessage.seqId;
        this.orderMessage = orderMessage;
    }

    /**
     * Create a StopOrderItem without direction and order message.
     */
    public StopOrderItem(long seqId, BigDecimal triggerOn, BigDecimal trailingBasePrice) {
        // direction, orderMessage and trailingDistance stay null here, and both resetTrailing and
        // toString dereference them, so only code reading seqId, triggerOn and trailingBasePrice
        // can use such an item.
        this.direction = null;
        this.seqId = seqId;
        this.triggerOn = triggerOn;
        this.orderMessage = null;
        this.isTrailing = false;
        this.trailingBasePrice = trailingBasePrice;
        this.trailingDistance = null;
    }

    /**
     * A buy triggers at base + distance and a sell at base - distance; a sell with distance 5 at
     * market 100 gets trigger 95. A null direction takes the sell branch.
     */
    public void resetTrailing(BigDecimal newMarketPrice) {
        this.trailingBasePrice = newMarketPrice;
        if (this.direction == OrderDirection.BUY) {
            this.triggerOn = trailingBasePrice.add(this.trailingDistance);
        } else {
            this.triggerOn = trailingBasePrice.subtract(this.trailingDistance);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StopOrderItem) {
            StopOrderItem s = (StopOrderItem) o;
            // compareTo ignores BigDecimal scale, so triggers written 100 and 100.00 count as
            // equal here.
            return this.seqId == s.seqId && this.triggerOn.compareTo(s.triggerOn) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seqId) * 31 + this.triggerOn.hashCode();
    }

    @Override
    public String toString() {
        String trailingInfo = this.isTrailing //
                ? ("base=" + trailingBasePrice + ", distance=" + trailingDistance + ",") //
                : "";
        return String.format("{StopOrderItem: %s $ %.8f %.8f on %.8f, %s seqId=%d, orderId=%d}", //
                direction, orderMessage.price, orderMessage.amount, triggerOn, trailingInfo, seqId,
                orderMessage.orderId);
    }
}
