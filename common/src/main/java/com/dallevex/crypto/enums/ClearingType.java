/*
 * Clearing kinds, each paired as base and quote: match, unfreeze, cancel, fee and fee return.
 */
package com.dallevex.crypto.enums;

public enum ClearingType {

    BASE_MATCH,

    QUOTE_MATCH,

    BASE_UNFREEZE,

    QUOTE_UNFREEZE,

    BASE_CANCELLED,

    QUOTE_CANCELLED,

    BASE_FEE,

    QUOTE_FEE,

    BASE_FEE_RETURN,

    QUOTE_FEE_RETURN

}
