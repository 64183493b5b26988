/*
 * Copies a stored Order into a new OrderMessage field by field, adding the caller's traceId;
 * order.id becomes orderId and every other field keeps its name. Object fields are assigned, so
 * message and order share those references.
 */
package com.dallevex.crypto.store.model.util;

import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.store.model.Order;

/**
 * Builds the message that carries a sequenced order to the match engine.
 */
public class OrderMessageUtil {

    public static OrderMessage createOrderMessage(String traceId, Order order) {
        OrderMessage msg = new OrderMessage();
        msg.traceId = traceId;
        msg.type = order.type;
        msg.symbol = order.symbol;
        msg.sequenceIndex = order.sequenceIndex;
        msg.seqId = order.seqId;
        msg.previousSeqId = order.previousSeqId;
        msg.orderId = order.id;
        msg.refSeqId = order.refSeqId;
        msg.refOrderId = order.refOrderId;
        msg.userId = order.userId;
        msg.price = order.price;
        msg.amount = order.amount;
        msg.triggerOn = order.triggerOn;
        msg.features = order.features;
        msg.createdAt = order.createdAt;
        return msg;
    }
}
