/*
 * Deposit rule pairing an amount with a required confirmation count. check validates a single
 * rule. compareTo validates a pair while ordering it, so sorting a list of rules also rejects any
 * inconsistent pair.
 */
package com.dallevex.crypto.bean;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.math.BigDecimal;

public class DepositRuleBean extends AbstractBean implements Comparable<DepositRuleBean> {

    public BigDecimal amount;

    public int confirms;

    public void check() {
        // A zero amount is allowed, but confirms must be at least one.
        if (this.amount.signum() < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "amount", "Amount must be greater or equal than zero.");
        }
        if (this.confirms <= 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "confirms", "Confirms must be greater than zero.");
        }
    }

    @Override
    public int compareTo(DepositRuleBean o) {
        // The operands are reversed so larger amounts sort first. For rules 10/3 and 100/6,
        // comparing the first to the second gives 1, which places 100/6 ahead.
        int n = o.amount.compareTo(this.amount);
        if (n == 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "rules",
                    String.format("Rule conflicts: %s, %s", this, o));
        }
        if (o.confirms == this.confirms) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "rules",
                    String.format("Rule conflicts: %s, %s", this, o));
        }
        // These two checks require confirms to rise with the amount. Comparing 10/6 against 100/3
        // reaches the second check and throws.
        if (n < 0 && o.confirms > this.confirms) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "rules",
                    String.format("Rule conflicts: %s, %s", this, o));
        }
        if (n > 0 && o.confirms < this.confirms) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "rules",
                    String.format("Rule conflicts: %s, %s", this, o));
        }
        return n;
    }

    @Override
    public String toString() {
        return String.format("%s needs %s confirms", this.amount, this.confirms);
    }
}
