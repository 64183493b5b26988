package com.dallevex.crypto.extension;

import com.dallevex.crypto.enums.OrderType;

/**
 * Checks an order before it is created. Throw an ApiException to refuse the order.
 */
public interface PreOrderHandler {

    void preProcess(String traceId, long userId, OrderType orderType, String symbol);

}
