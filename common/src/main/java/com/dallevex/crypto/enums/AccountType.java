package com.dallevex.crypto.enums;

/**
 * Balance kinds for spot and margin; only spot has a locked kind.
 */
public enum AccountType {

    /** Available balance. */
    SPOT_AVAILABLE,

    /** Frozen in Spot exchange. */
    SPOT_FROZEN,

    /** Locked in Spot exchange. */
    SPOT_LOCKED,

    /** Available balance in Margin exchange. */
    MARGIN_AVAILABLE,

    /** Frozen in Margin exchange. */
    MARGIN_FROZEN

}
