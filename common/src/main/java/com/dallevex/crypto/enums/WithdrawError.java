/*
 * Reasons a withdrawal can fail, as plain constants with no data.
 */
package com.dallevex.crypto.enums;

public enum WithdrawError {

    NOT_APPROVED,

    NETWORK_ERROR,

    HOT_WALLET_EXHAUSTED,

    INTERNAL_ERROR

}
