/*
 * Describes the outcome of handling a deposit, built by three factories. ok marks success and
 * records the confirmations required. cancelled marks a cancel. waiting reports the confirmations
 * still needed and sets no user, currency or amount.
 */
package com.dallevex.crypto.blockchain;

import java.math.BigDecimal;

public class VirtualDepositResult {

    public boolean success;
    public boolean cancelled;
    public long userId;
    public String currency;
    public BigDecimal amount;
    public int needConfirms;

    public static VirtualDepositResult ok(long userId, String currency, BigDecimal amount, int minimumConfirms) {
        VirtualDepositResult r = new VirtualDepositResult();
        r.userId = userId;
        r.currency = currency;
        r.amount = amount;
        r.success = true;
        r.needConfirms = minimumConfirms;
        return r;
    }

    /**
     * Here needConfirms stays 0 and success stays false.
     */
    public static VirtualDepositResult cancelled(long userId, String currency, BigDecimal amount) {
        VirtualDepositResult r = new VirtualDepositResult();
        r.userId = userId;
        r.currency = currency;
        r.amount = amount;
        r.cancelled = true;
        return r;
    }

    /**
     * userId stays 0 and currency and amount stay null, so callers should read only needConfirms
     * from a waiting result.
     */
    public static VirtualDepositResult waiting(int needConfirms) {
        VirtualDepositResult r = new VirtualDepositResult();
        r.success = false;
        r.needConfirms = needConfirms;
        return r;
    }

    @Override
    public String toString() {
        // cancelled is tested first, so it wins even if success were also set.
        if (this.cancelled) {
            return "{VirtualDepositResult: cancelled}";
        }
        if (this.success) {
            return String.format("{VirtualDepositResult: success, needConfirms=%s}", this.needConfirms);
        }
        return String.format("{VirtualDepositResult: waiting, needConfirms=%s}", this.needConfirms);
    }
}
