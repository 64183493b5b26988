/*
 * Records the fee that a withdrawal transaction paid in feeCurrency, with the block height and
 * hash that hold it. toString prints feeCurrency as the label of feeAmount and leaves out tx.
 */
package com.dallevex.crypto.blockchain;

import java.math.BigDecimal;

public class WithdrawTxFeeBean {

    public String currency;
    public String feeCurrency;
    public BigDecimal feeAmount;
    public String uniqueId;
    public String blockHash;
    public long blockHeight;
    public String tx;

    @Override
    public String toString() {
        return String.format("{WithdrawTxFeeBean: currency=%s, %s=%s, uniqueId=%s, block=%s / %s}", this.currency,
                this.feeCurrency, this.feeAmount, this.uniqueId, this.blockHeight, this.blockHash);
    }
}
