/*
 * Unspent-output record for an HD address, tracking the block where the output was found and
 * whether and where it was later spent. The index on tx and outputIndex serves lookups by
 * outpoint. Uniqueness covers blockHash, tx and outputIndex, so the same outpoint may be stored
 * once per distinct block hash.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sync_utxos", indexes = { @Index(name = "IDX_TX_OUT", columnList = "tx,outputIndex") }, uniqueConstraints = {
		@UniqueConstraint(name = "UNI_BLK_TX_IDX", columnNames = { "blockHash", "tx", "outputIndex" }) })
public class SyncUTXO extends AbstractEntity {

	@Column(nullable = false, updatable = false)
	public int bipIndex;

	@Column(nullable = false, updatable = false, length = 100)
	public String address;

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false, updatable = false, length = 100)
	public String blockHash;

	@Column(nullable = false, updatable = false)
	public long blockHeight;

	@Column(nullable = false, updatable = false, length = 100)
	public String tx;

	@Column(nullable = false, updatable = false, length = 1000)
	public String scriptPubKey;

	// Position of the output within tx; tx plus outputIndex identifies the outpoint.
	@Column(nullable = false, updatable = false)
	public long outputIndex;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal amount;

	// The used flag and the two usedInBlock columns are the only updatable columns declared here;
	// everything else is fixed at insert.
	@Column(nullable = false)
	public boolean used;

	@Column(nullable = false)
	public String usedInBlockHash;

	@Column(nullable = false)
	public long usedInBlockHeight;

	@Override
	public String toString() {
		return String.format(
				"{SyncUTXO: currency=%s, amount=%s, tx=%s, outputIndex=%s, found in block %s, %s, used in block %s, %s}",
				this.currency, this.amount, this.tx, this.outputIndex, this.blockHeight, this.blockHash,
				this.usedInBlockHeight, this.usedInBlockHash);
	}
}
