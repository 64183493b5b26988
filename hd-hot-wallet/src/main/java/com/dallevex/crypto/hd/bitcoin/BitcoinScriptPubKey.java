/*
 * Holds an output's locking script. isAddress is true only when the script names exactly one
 * address equal to testAddr.
 */
package com.dallevex.crypto.hd.bitcoin;

import java.util.List;

public class BitcoinScriptPubKey {

    public String asm;
    public String hex;
    public String type;

    public List<String> addresses;

    public boolean isAddress(String testAddr) {
        return addresses != null && addresses.size() == 1 && testAddr.equals(addresses.get(0));
    }
}
