/*
 * Output script as the node returns it, with its hex and the addresses it pays; isAddress compares
 * only the first address.
 */
package com.dallevex.crypto.hd.qtum;

import java.util.List;

public class QtumScriptPubKey {

    public String asm;
    public String hex;
    public String type;
    public List<String> addresses;

    public boolean isAddress(String testAddr) {
        return testAddr.equals(this.addresses.get(0));
    }
}
