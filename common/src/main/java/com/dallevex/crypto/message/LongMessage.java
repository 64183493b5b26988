/*
 * Message carrying only an order id next to the inherited trace id; the no-arg constructor leaves
 * both at their defaults.
 */
package com.dallevex.crypto.message;

/**
 * Message carrying an order id.
 */
public class LongMessage extends AbstractMessage {

    public long orderId;

    public LongMessage() {
    }

    public LongMessage(String traceId, long orderId) {
        this.traceId = traceId;
        this.orderId = orderId;
    }
}
