/*
 * Data holder for one log entry of a transaction receipt; every field keeps the node's text
 * unparsed.
 */
package com.dallevex.crypto.hd.ethereum;

import java.util.List;

public class EthereumTransactionLog {
    public String address;
    public List<String> topics;
    public String data;
    public String transactionHash;
    public String transactionIndex;
    public String blockHash;
    public String blockNumber;
    public String logIndex;
}
