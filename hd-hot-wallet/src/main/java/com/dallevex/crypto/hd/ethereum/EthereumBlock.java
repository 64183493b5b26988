package com.dallevex.crypto.hd.ethereum;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.TransactionData;

import java.util.Collections;
import java.util.List;

/**
 * A block of eth_getBlockByHash with full transaction objects. The height is the hex "number".
 */
public class EthereumBlock implements BlockData {

    public String hash;
    public String number;
    public List<EthereumTransaction> transactions;

    @Override
    public long getHeight() {
        return Long.parseLong(this.number.substring(2), 16);
    }

    @Override
    public String getHash() {
        return this.hash;
    }

    @Override
    public List<TransactionData> getTransactions() {
        return Collections.unmodifiableList(this.transactions);
    }
}
