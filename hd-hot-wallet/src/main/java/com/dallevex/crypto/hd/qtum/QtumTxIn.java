/*
 * Transaction input naming the spent output by txid and vout; JSON handling skips isCoinbase.
 */
package com.dallevex.crypto.hd.qtum;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class QtumTxIn {

    public String txid;
    public String coinbase;
    public long sequence;
    public int vout;

    @JsonIgnore
    public boolean isCoinbase() {
        return coinbase != null;
    }
}
