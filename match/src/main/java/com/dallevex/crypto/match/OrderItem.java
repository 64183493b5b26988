/*
 * Represents one order with fixed identity, direction and price, plus a mutable amount and hidden
 * flag. Equality and hashing use only seqId and price. Because of that, an item keeps the same
 * identity in hash- or comparison-based collections when its amount changes.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.enums.OrderFeature;

import java.math.BigDecimal;
import java.util.Objects;

public final class OrderItem {

    public final OrderDirection direction;
    public final long seqId;
    public final long orderId;
    public final long userId;
    public final BigDecimal price;
    /**
     * Left mutable, unlike the identity fields, and excluded from equals and hashCode.
     */
    public BigDecimal amount;
    public final int features;
    public boolean hidden;
    public final long createdAt;

    public OrderItem(OrderDirection direction, long seqId, long orderId, long userId, BigDecimal price,
            BigDecimal amount, int features, long createdAt) {
        this.direction = direction;
        this.seqId = seqId;
        this.orderId = orderId;
        this.userId = userId;
        this.price = price;
        this.amount = amount;
        this.features = features;
        // hidden starts from the HIDDEN feature bit but can be changed afterwards.
        this.hidden = OrderFeature.hasFeature(features, OrderFeature.HIDDEN);
        this.createdAt = createdAt;
    }

    // equals and hashcode does NOT affected by amount:

    @Override
    public boolean equals(Object o) {
        if (o instanceof OrderItem) {
            OrderItem item = (OrderItem) o;
            // compareTo treats prices as equal regardless of scale, so 1.50 matches 1.5, which
            // BigDecimal.equals would reject.
            return Objects.equals(this.seqId, item.seqId) && this.price.compareTo(item.price) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros makes 1.50 and 1.5 hash alike, keeping hashCode consistent with the
        // compareTo-based equals.
        return Objects.hash(this.seqId, this.price.stripTrailingZeros());
    }

    @Override
    public String toString() {
        return String.format("OrderItem: %s $ %.8f %.8f %s seqId=%d, orderId=%d", this.direction, this.price,
                this.amount, this.hidden, this.seqId, this.orderId);
    }
}
