/*
 * Stores a withdraw transaction both as its request data and in its signed form, each as unbounded
 * text, with the signed hash indexed for lookup. Flags record whether the transaction is internal
 * and whether it has been broadcast.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "withdraw_txs", indexes = { @Index(name = "IDX_TXHASH", columnList = "signedTxHash") })
public class WithdrawTx extends AbstractEntity {

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false)
	public boolean broadcasted;

	@Column(nullable = false)
	public boolean internal;

	@Column(nullable = false, columnDefinition = "TEXT")
	public String requestTxData;

	@Column(nullable = false, columnDefinition = "TEXT")
	public String signedTxData;

	@Column(nullable = false, length = 200)
	public String signedTxHash;

	// Leaves out both transaction data columns and prints the id inherited from the base entity.
	@Override
	public String toString() {
		return String.format("{WithdrawTx: id=%s, currency=%s, internal=%s, broadcasted=%s, signedTxHash=%s}", this.id,
				this.currency, this.internal, this.broadcasted, this.signedTxHash);
	}
}
