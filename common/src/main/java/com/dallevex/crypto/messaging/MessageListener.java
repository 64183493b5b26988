package com.dallevex.crypto.messaging;

/**
 * Callback interface for receive message.
 */
public interface MessageListener<T> {

    /**
     * Called once per message, in queue order.
     */
    public void onMessage(T msg);
}
