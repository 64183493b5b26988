/*
 * Buy or sell, with value true for buy and false for sell.
 */
package com.dallevex.crypto.enums;

public enum OrderDirection {

    BUY(true),

    SELL(false);

    public final boolean value;

    OrderDirection(boolean value) {
        this.value = value;
    }
}
