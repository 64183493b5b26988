/*
 * A chain-neutral view of a transaction, exposing only its hash.
 */
package com.dallevex.crypto.hd;

public interface TransactionData {

	public String getHash();
}
