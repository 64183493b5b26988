/*
 * Describes one value movement found in an Ethereum transaction, ether or token, with sender,
 * receiver and an index for each side. shouldProcessTransfer accepts it when either index is zero
 * or above, and rejects it only when both are negative.
 */
package com.dallevex.crypto.hd.ethereum;

import java.math.BigDecimal;

public class EthereumTransfer {

    public final EthereumTransaction tx;
    public final String currency;
    public final String from;
    public final int fromIndex;
    public final String to;
    public final int toIndex;
    public final BigDecimal amount;
    public final String contractAddress;
    /**
     * The only mutable field; it stays false until a caller sets it.
     */
    public boolean shouldAudit = false;

    public EthereumTransfer(EthereumTransaction tx, String currency, String from, int fromIndex, String to, int toIndex,
            BigDecimal amount, String contractAddress) {
        this.tx = tx;
        this.currency = currency;
        this.from = from;
        this.fromIndex = fromIndex;
        this.to = to;
        this.toIndex = toIndex;
        this.amount = amount;
        this.contractAddress = contractAddress;
    }

    // should process transfer:
    public boolean shouldProcessTransfer() {
        return this.fromIndex >= 0 || this.toIndex >= 0;
    }

    @Override
    public String toString() {
        // Reads tx.hash, so tx must not be null when printing.
        return String.format("{EthereumTransfer: tx=%s currency=%s, from=%s, to=%s, amount=%s, contractAddress=%s}",
                this.tx.hash, this.currency, this.from, this.to, this.amount, this.contractAddress);
    }
}
