/*
 * Per-address sync state for one currency: its current balance, whether syncing is in progress,
 * and the block it was last synced at. The two unique constraints allow one row per address and
 * one row per BIP index within each currency.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sync_accounts", uniqueConstraints = { @UniqueConstraint(name = "UNI_CUR_ADDR", columnNames = {
		"currency", "address" }), @UniqueConstraint(name = "UNI_CUR_INDEX", columnNames = { "currency",
				"bipIndex" }) })
public class SyncAccount extends AbstractEntity {

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	// Mutable flag; currency, index and address are fixed at insert.
	@Column(nullable = false)
	public boolean syncing;

	@Column(nullable = false, length = 100)
	public String blockHash;

	// Updatable along with blockHash and balance, recording the latest synced block for this
	// address.
	@Column(nullable = false)
	public long blockHeight;

	@Column(nullable = false, updatable = false)
	public int bipIndex;

	@Column(nullable = false, updatable = false, length = 100)
	public String address;

	@Column(nullable = false, scale = 18, precision = 36)
	public BigDecimal balance;

	@Override
	public String toString() {
		return String.format("{SyncAccount: currency=%s, address=%s, balance=%s, syncing=%s, in block %s, %s}",
				this.currency, this.address, this.balance, this.syncing, this.blockHeight, this.blockHash);
	}
}
