/*
 * Decoded transaction from getrawtransaction, plus a fee field that block processing fills in and
 * that calculateFee averages per byte.
 */
package com.dallevex.crypto.hd.qtum;

import com.dallevex.crypto.hd.TransactionData;

import java.util.List;

public class QtumTransaction implements TransactionData {

    public String hash;
    public long version;
    public long size;
    public long locktime;
    public List<QtumTxIn> vin;
    public List<QtumTxOut> vout;

    // fee for the transaction:
    public double fee = 0.0;

    @Override
    public String getHash() {
        return hash;
    }
}
