package com.dallevex.crypto.match;

import java.math.BigDecimal;

/**
 * One price level of the depth: the total amount resting at that price.
 */
public class OrderSnapshot {

    public final BigDecimal price;
    public final BigDecimal amount;

    public OrderSnapshot(BigDecimal price, BigDecimal amount) {
        this.price = price;
        this.amount = amount;
    }
}
