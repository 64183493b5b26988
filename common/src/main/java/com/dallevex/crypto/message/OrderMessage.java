/*
 * Describes one order or cancel request on its way to the sequencing stage, with sequence fields
 * next to the order data. getTag returns the symbol, so MessageProducer sends the message with the
 * symbol as its tag. toString prints only the fields that matter for the order type.
 */
package com.dallevex.crypto.message;

import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderType;

import java.math.BigDecimal;

/**
 * order, cancel request send to sequence engine.
 */
public class OrderMessage extends AbstractMessage {

    public OrderType type;
    public String symbol;
    public int sequenceIndex;
    public long seqId;
    public long previousSeqId;
    public long orderId;
    public long refSeqId;
    public long refOrderId;
    public long userId;
    public BigDecimal price;
    public BigDecimal amount;
    public BigDecimal triggerOn;

    public int features;

    public long createdAt;

    public String getTag() {
        return this.symbol;
    }

    @Override
    public String toString() {
        // Header shared by every type; the switch then adds only what that type uses, for example
        // just price for BUY_MARKET and just amount for SELL_MARKET.
        String prefix = String.format(
                "{OrderMessage: type=%s, symbol=%s, sequenceIndex=%d, seqId=%d, previousSeqId=%s, orderId=%d, userId=%s, ",
                this.type, this.symbol, this.sequenceIndex, this.seqId, this.previousSeqId, this.orderId, this.userId);
        switch (this.type) {
        case BUY_LIMIT:
        case SELL_LIMIT:
            // Limit orders also print triggerOn and the int features, which is passed through
            // OrderFeature.toFeatures for display.
            return prefix + String.format("price=%s, amount=%s, triggerOn=%s, features=%s}", this.price, this.amount,
                    this.triggerOn, OrderFeature.toFeatures(features));
        case BUY_MARKET:
            return prefix + String.format("price=%s}", this.price);
        case SELL_MARKET:
            return prefix + String.format("amount=%s}", this.amount);
        // Cancel requests point at the target order through refSeqId and refOrderId.
        case CANCEL_BUY:
        case CANCEL_SELL:
            return prefix
                    + String.format("refSeqId=%s, refOrderId=%s, price=%s, triggerOn=%s}", this.refSeqId,
                            this.refOrderId, this.price, this.triggerOn);
        // Any other type still returns text with an error note instead of throwing.
        default:
            return prefix + "ERROR: type " + this.type + " is not valid in OrderMessage.toString()}";
        }
    }

}
