/*
 * Holds a public-field copy of an order item's state, filled field by field or from an OrderItem.
 */
package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.match.OrderItem;

import java.math.BigDecimal;

public class OrderItemSnapshot {

    // 下单方向
    public OrderDirection direction;

    // 序列号
    public long seqId;

    // 订单ID
    public long orderId;

    // 用户ID
    public long userId;

    // 价格
    public BigDecimal price;

    // 数量
    public BigDecimal amount;

    // 下单特征
    public int features;

    // 创建时间戳
    public long createdAt;

    /**
     * Leaves object fields null and numeric fields zero until they are assigned.
     */
    public OrderItemSnapshot() {
    }

    public OrderItemSnapshot(OrderItem item) {
        this.direction = item.direction;
        this.seqId = item.seqId;
        this.orderId = item.orderId;
        this.userId = item.userId;
        // Price and amount share the item's BigDecimal objects rather than copying them, and
        // BigDecimal values cannot change.
        this.price = item.price;
        this.amount = item.amount;
        this.features = item.features;
        this.createdAt = item.createdAt;
    }
}
