package com.dallevex.crypto.messaging;

import java.util.List;

/**
 * Callback interface for receive batch message.
 */
public interface BatchMessageListener<T> {

    /**
     * Receives the decoded messages of one delivery batch, in queue order.
     */
    public void onMessages(List<T> msgs);
}
