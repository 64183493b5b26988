/*
 * Holds one block as decoded from the node's JSON and exposes its height, hash and transactions
 * through BlockData.
 */
package com.dallevex.crypto.hd.bitcoin;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.TransactionData;

import java.util.Collections;
import java.util.List;

public class BitcoinBlock implements BlockData {

    public String hash;

    public String previousblockhash;

    public String merkleroot;

    public String bits;

    public long confirmations;

    public long size;

    public long weight;

    public long height;

    public long version;

    public long time;

    public long nonce;

    public long difficulty;

    public List<BitcoinTransaction> tx;

    @Override
    public long getHeight(){
        return height;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public List<TransactionData> getTransactions() {
        // The read-only view lets the list of BitcoinTransaction be returned as a list of
        // TransactionData without copying. A null tx makes this call throw.
        return Collections.unmodifiableList(tx);
    }

}
