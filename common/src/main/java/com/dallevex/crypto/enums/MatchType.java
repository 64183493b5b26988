/*
 * Whether a matched party acted as taker or maker.
 */
package com.dallevex.crypto.enums;

public enum MatchType {

    TAKER,

    MAKER
}
