package com.dallevex.crypto.message;

import java.io.Serializable;

public class AbstractMessage implements Serializable {

    /**
     * Unique, trace id for every request.
     */
    public String traceId;

    /**
     * override this method
     */
    public String getTag() {
        // The default tag is empty; MessageProducer sends whatever this returns as the RocketMQ
        // tag.
        return "";
    }

}
