/*
 * Holds a block as decoded from the node's getblock JSON, keeping only transaction ids in tx
 * rather than transaction objects. getTransactions therefore throws, and the block service instead
 * fetches each id with getrawtransaction and reads height and hash through the BlockData
 * accessors.
 */
package com.dallevex.crypto.hd.qtum;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.TransactionData;

import java.util.List;

public class QtumBlock implements BlockData {

    public String hash; // block hash in string (hex)
    public String previousblockhash; // previous block hash
    public String merkleroot;
    public String bits;
    public long confirmations;
    public long size;
    public long weight;
    public long height;
    public long version;
    public long time;
    public long nonce;
    public List<String> tx; // transaction ids

    @Override
    public long getHeight() {
        return height;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public List<TransactionData> getTransactions() {
        throw new UnsupportedOperationException("Cannot get List<TransactionData> directly.");
    }
}
