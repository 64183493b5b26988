/*
 * Outcomes of a matching step: matched, cancelled or cancel failed.
 */
package com.dallevex.crypto.enums;

public enum MatchResultType {

    MATCHED,

    CANCELLED,

    CANCEL_FAILED
}
