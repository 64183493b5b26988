package com.dallevex.crypto.hd.qtum;

/**
 * A token transfer parsed from a contract call output, with hex encoded values.
 */
public class QtumTokenTransfer {

    /**
     * All three stay hex strings. The contract address is the key of qrc20addressMap, and the
     * recipient is a hash160.
     */
    public final String hexToAddress;
    public final String hexAmount;
    public final String hexContractAddress;

    public QtumTokenTransfer(String hexToAddress, String hexAmount, String hexContractAddress) {
        this.hexToAddress = hexToAddress;
        this.hexAmount = hexAmount;
        this.hexContractAddress = hexContractAddress;
    }
}
