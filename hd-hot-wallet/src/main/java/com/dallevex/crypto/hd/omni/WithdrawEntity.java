/*
 * Pairs a destination address with an amount to withdraw. toString prints both, for example
 * {WithdrawEntity: address=abc, amount=1.5}.
 */
package com.dallevex.crypto.hd.omni;

import java.math.BigDecimal;

public class WithdrawEntity {

    public String address;

    public BigDecimal amount;

    @Override
    public String toString() {
        return String.format("{WithdrawEntity: address=%s, amount=%s}", this.address, this.amount);
    }
}
