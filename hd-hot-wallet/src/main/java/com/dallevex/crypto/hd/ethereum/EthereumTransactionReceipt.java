/*
 * Data holder for the result of eth_getTransactionReceipt; numbers and status stay strings, and
 * logs holds EthereumTransactionLog entries.
 */
package com.dallevex.crypto.hd.ethereum;

import java.util.List;

public class EthereumTransactionReceipt {
    public String transactionHash;
    public String transactionIndex;
    public String blockHash;
    public String blockNumber;
    public String cumulativeGasUsed;
    public String gasUsed;
    public String contractAddress;
    public List<EthereumTransactionLog> logs;
    public String logsBloom;
    public String status;
    public String to;
}
