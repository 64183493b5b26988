/*
 * Immutable snapshot of gas price and chain position, with helpers that turn the price into the
 * cost of a plain ether transfer or an ERC20 transfer at fixed gas limits.
 */
package com.dallevex.crypto.hd.ethereum;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EthereumContext {

    public static final long GAS_LIMIT_FOR_ETHER_TRANSFER = 21_000;
    public static final long GAS_LIMIT_FOR_ERC20_TRANSFER = 98_000;

    public final BigDecimal gasPriceInEther;
    public final long bestBlockHeight;
    public final long safeBlockHeight;
    public final String bestBlockHash;

    public EthereumContext(double gasPriceInEther, long bestBlockHeight, String bestBlockHash, long safeBlockHeight) {
        // new BigDecimal(double) keeps the exact binary value, and rounding up to 16 places trims
        // it without lowering the price; 0.25 becomes 0.2500000000000000.
        this.gasPriceInEther = new BigDecimal(gasPriceInEther).setScale(16, RoundingMode.UP);
        this.bestBlockHeight = bestBlockHeight;
        this.safeBlockHeight = safeBlockHeight;
        this.bestBlockHash = bestBlockHash;
    }

    public BigDecimal getGasCostForErc20Transfer() {
        // Cost is price times gas limit, rounded up to 18 places; a price of 0.25 gives 0.25 ×
        // 98,000 = 24500.
        return this.gasPriceInEther.multiply(new BigDecimal(GAS_LIMIT_FOR_ERC20_TRANSFER)).setScale(18, RoundingMode.UP);
    }

    public BigDecimal getGasCostForEtherTransfer() {
        return this.gasPriceInEther.multiply(new BigDecimal(GAS_LIMIT_FOR_ETHER_TRANSFER)).setScale(18, RoundingMode.UP);
    }
}
