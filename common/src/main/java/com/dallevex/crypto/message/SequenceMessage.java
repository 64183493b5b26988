/*
 * Holds one order's symbol and id together with an integer sequence index as a message, and the
 * full constructor also fills the inherited traceId.
 */
package com.dallevex.crypto.message;

public class SequenceMessage extends AbstractMessage {

    public int sequenceIndex;

    public String symbol;
    public long orderId;

    /**
     * Leaves every field at its default: a null symbol and traceId, and zero for sequenceIndex and
     * orderId.
     */
    public SequenceMessage() {
    }

    public SequenceMessage(String traceId, int sequenceIndex, String symbol, long orderId) {
        this.traceId = traceId;
        this.sequenceIndex = sequenceIndex;
        this.symbol = symbol;
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        // traceId is left out of the printed form.
        return String.format("{SequenceMessage: symbol=%s, sequenceIndex=%s, orderId=%d}", symbol,
                sequenceIndex, orderId);
    }

}
