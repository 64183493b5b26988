/*
 * Deposit states as plain constants with no fields or behavior.
 */
package com.dallevex.crypto.enums;

public enum DepositStatus {

    PENDING,

    DEPOSITED,

    NEED_CANCEL,

    CANCELLED,

    WAITING_FOR_APPROVAL,

    DENIED

}
