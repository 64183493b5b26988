/*
 * Holds one transaction input. A regular input names the spent txid and output index vout, while a
 * coinbase input carries the coinbase field.
 */
package com.dallevex.crypto.hd.bitcoin;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class BitcoinTxIn {

    // for tx(not coinbase):
    public String txid;
    public long vout;

    // for coinbase only:
    public String coinbase;
    public long sequence;

    /**
     * JsonIgnore keeps isCoinbase from being written to JSON as a property.
     */
    @JsonIgnore
    public boolean isCoinbase() {
        return coinbase != null;
    }
}
