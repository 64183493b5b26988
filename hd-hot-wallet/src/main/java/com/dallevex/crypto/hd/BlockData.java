/*
 * A chain-neutral view of a fetched block: its height, hash and transactions.
 */
package com.dallevex.crypto.hd;

import java.util.List;

public interface BlockData {

	public long getHeight();

	public String getHash();

	public List<TransactionData> getTransactions();
}
