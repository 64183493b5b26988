package com.dallevex.crypto.enums;

/**
 * Status for syncWithdraw.
 */
public enum SyncWithdrawStatus {

    /** Withdraw is done and synced from hd wallet service. */
    SYNCED,

    /** Withdraw is submitted. */
    PENDING,

    /** Withdraw is signed. */
    SIGNED,

    /** Withdraw is broadcasted. */
    BROADCASTED,

    /** Manual created withdraw for clearing balance. */
    MANUAL,

    /** Withdraw is failed. */
    ERROR

}
