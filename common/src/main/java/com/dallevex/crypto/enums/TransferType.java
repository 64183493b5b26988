/*
 * Balance moves among available, frozen and locked, named source first, then target.
 */
package com.dallevex.crypto.enums;

public enum TransferType {

    AVAILABLE_TO_AVAILABLE,

    FROZEN_TO_AVAILABLE,

    LOCKED_TO_AVAILABLE,

    AVAILABLE_TO_FROZEN,

    AVAILABLE_TO_LOCKED

}
