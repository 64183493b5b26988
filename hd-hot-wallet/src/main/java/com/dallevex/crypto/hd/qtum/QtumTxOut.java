/*
 * Describes one Qtum transaction output and checks whether it is a spendable pay-to-pubkey-hash
 * output or a token transfer call, judging by the fields of scriptPubKey. Both checks work only on
 * lowercase hex.
 */
package com.dallevex.crypto.hd.qtum;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class QtumTxOut {

    public BigDecimal value;
    public long n;
    public QtumScriptPubKey scriptPubKey;

    /**
     * True only for a positive value, exactly one address, type "pubkeyhash" and hex of fixed
     * prefix, 40 hex characters and fixed suffix.
     */
    public boolean isValidUtxoOutput() {
        return value != null && value.signum() > 0 && scriptPubKey != null && scriptPubKey.addresses != null && scriptPubKey.addresses.size() == 1 && "pubkeyhash".equals(scriptPubKey.type) && scriptPubKey.hex != null && PATTERN_PUBKEY_HASH.matcher(scriptPubKey.hex).matches();
    }

    /**
     * Returns null unless type is "call" and the hex matches PATTERN_TRANSFER as a whole.
     */
    public QtumTokenTransfer tryParseTokenTransfer() {
        if (scriptPubKey != null && "call".equals(scriptPubKey.type) && scriptPubKey.hex != null) {
            Matcher m = PATTERN_TRANSFER.matcher(scriptPubKey.hex);
            if (m.matches()) {
                return new QtumTokenTransfer(m.group(1), m.group(2), m.group(3));
            }
        }
        return null;
    }

    /**
     * 76a914 xxxx 88ac
     **/
    static final Pattern PATTERN_PUBKEY_HASH = Pattern.compile("^76a914[a-f0-9]{40}88ac$");
    /**
     * Captures lowercase hex groups of 40, 64 and 40 characters, passed to QtumTokenTransfer in
     * that order.
     */
    static final Pattern PATTERN_TRANSFER = Pattern.compile("^[a-f0-9]+a9059cbb0{24}([a-f0-9]{40})([a-f0-9]{64})14([a-f0-9]{40})c2$");
}
