/*
 * Holds one decoded transaction with its inputs and outputs. Through TransactionData, txid serves
 * as its hash.
 */
package com.dallevex.crypto.hd.bitcoin;

import com.dallevex.crypto.hd.TransactionData;

import java.util.List;

public class BitcoinTransaction implements TransactionData {

    public String txid;

    public long version;

    public long size;

    public long locktime;

    public List<BitcoinTxIn> vin;

    public List<BitcoinTxOut> vout;

    @Override
    public String getHash() {
        return txid;
    }
}
