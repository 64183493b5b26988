/*
 * Order states, each flagged as final or not. Only SUBMITTED, SEQUENCED and PARTIAL_FILLED are not
 * final.
 */
package com.dallevex.crypto.enums;

public enum OrderStatus {

    SUBMITTED(false),

    SEQUENCED(false),

    FULLY_FILLED(true),

    PARTIAL_FILLED(false),

    PARTIAL_CANCELLED(true),

    FULLY_CANCELLED(true),

    CANCELLED_OK(true),

    CANCELLED_FAILED(true);

    public final boolean isFinalStatus;

    OrderStatus(boolean isFinalStatus) {
        this.isFinalStatus = isFinalStatus;
    }

}
