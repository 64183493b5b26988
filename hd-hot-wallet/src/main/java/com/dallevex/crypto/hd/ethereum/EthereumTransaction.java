package com.dallevex.crypto.hd.ethereum;

import com.dallevex.crypto.hd.TransactionData;

/**
 * A transaction object of the node's JSON-RPC replies. Quantities stay as the node's hex strings.
 */
public class EthereumTransaction implements TransactionData {

    public String hash;
    public String from;
    /**
     * Null for a contract creation.
     */
    public String to;
    public String value;
    public String input;
    public String gasPrice;
    public String gas;

    @Override
    public String getHash() {
        return this.hash;
    }
}
