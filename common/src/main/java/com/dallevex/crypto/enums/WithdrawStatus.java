/*
 * Withdrawal states with a cancellable flag. Only SUBMITTED, WAITING_FOR_WALLET and
 * WAITING_FOR_APPROVAL are cancellable, and every later state is not.
 */
package com.dallevex.crypto.enums;

public enum WithdrawStatus {

    SUBMITTED(true),

    WAITING_FOR_WALLET(true),

    WAITING_FOR_APPROVAL(true),

    DENIED(false),

    PROCESSING(false),

    CANCELLED(false),

    DONE(false),

    FAILED(false);

    private final boolean cancellable;

    WithdrawStatus(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public boolean isCancellable() {
        return cancellable;
    }
}
