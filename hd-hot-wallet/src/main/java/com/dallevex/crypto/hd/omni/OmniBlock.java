/*
 * Holds the result of a getblock call as public fields that the JSON mapper fills by name. It
 * exposes height and hash through BlockData, and tx holds the block's transaction ids as plain
 * strings.
 */
package com.dallevex.crypto.hd.omni;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.TransactionData;

import java.util.List;

public class OmniBlock implements BlockData {

    public String hash;

    public String previousblockhash;

    public String merkleroot;

    public String bits;

    public long confirmations;

    public long size;

    public long weight;

    /**
     * Stored as int and widened to long by getHeight. The int is the type rpcListBlockTransactions
     * accepts.
     */
    public int height;

    public long version;

    public long time;

    public long nonce;

    public long difficulty;

    public List<String> tx;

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
        // Returns null, not a list. Transactions must be fetched separately, by id.
        return null;
    }

}
