package com.dallevex.crypto.extension;

import com.dallevex.crypto.store.model.Order;

/**
 * Processes an order after it was cleared.
 */
public interface PostOrderHandler {

    /**
     * Returns false to stop the handlers that come after this one.
     */
    boolean postProcess(String traceId, Order order);

}
