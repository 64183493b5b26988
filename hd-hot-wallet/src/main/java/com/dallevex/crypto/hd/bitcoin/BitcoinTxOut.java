/*
 * Holds one transaction output: its amount, its index n within the transaction and its locking
 * script.
 */
package com.dallevex.crypto.hd.bitcoin;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class BitcoinTxOut {

    public BigDecimal value;
    public long n;
    public BitcoinScriptPubKey scriptPubKey;

    /**
     * True only for a positive amount sent to one address through a lowercase-hex
     * pay-to-public-key-hash script. Uppercase hex or any other script type fails, so processBlock
     * ignores that output.
     */
    public boolean isValidTxOut() {
        return value != null && value.signum() > 0 &&
            scriptPubKey != null &&
            scriptPubKey.addresses != null && scriptPubKey.addresses.size() == 1 &&
            scriptPubKey.hex != null && PATTERN_SCRIPT_PUBKEY.matcher(scriptPubKey.hex).matches();
    }


    // pattern for: 76 a9 14 ~20bytes in hex~ 88 ac
    static final Pattern PATTERN_SCRIPT_PUBKEY = Pattern.compile("^76a914[a-f0-9]{40}88ac$");

}
