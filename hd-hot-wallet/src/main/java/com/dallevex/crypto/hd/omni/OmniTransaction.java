/*
 * Holds one Omni transaction as returned by omni_gettransaction, with fields filled by name.
 * getHash exposes txid so it can be handled as generic TransactionData.
 */
package com.dallevex.crypto.hd.omni;

import com.dallevex.crypto.hd.TransactionData;

import java.math.BigDecimal;

public class OmniTransaction implements TransactionData {

    public String txid;

    public String sendingaddress;

    public String referenceaddress;

    public int type_int;

    public String type;

    public long propertyid;

    public BigDecimal amount;

    public boolean valid;

    @Override
    public String getHash() {
        return txid;
    }
}
