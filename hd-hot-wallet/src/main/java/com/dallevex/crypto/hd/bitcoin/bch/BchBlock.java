/*
 * Holds a block as decoded from the node's getblock reply and exposes it through BlockData. Here
 * tx carries only transaction ids, which the BCH chain service fetches and decodes one by one.
 */
package com.dallevex.crypto.hd.bitcoin.bch;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.TransactionData;

import java.util.List;

public class BchBlock implements BlockData {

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

    /**
     * Transaction ids in block order; the first is the coinbase used by calculateFee.
     */
    public List<String> tx;

    @Override
    public long getHeight() {
        return this.height;
    }

    @Override
    public String getHash() {
        return this.hash;
    }

    @Override
    public List<TransactionData> getTransactions() {
        return null;
    }
}
