/*
 * Read-only mapping of hot wallet addresses derived per BIP index and currency. Each address
 * appears only once in the whole table, and each currency has at most one address per index.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "hd_hot_wallet_addresses", uniqueConstraints = { @UniqueConstraint(name = "UNI_ADDR", columnNames = {
		"address" }), @UniqueConstraint(name = "UNI_IDX_CUR", columnNames = { "bipIndex",
				"currency" }) })
public class HDHotWalletAddress extends AbstractReadOnlyEntity {

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false, updatable = false)
	public int bipIndex;

	// Stored in plain text, unlike the encrypted addresses on deposit and withdraw rows.
	@Column(nullable = false, updatable = false, length = 100)
	public String address;

	@Override
	public String toString() {
		return String.format("{HDHotWalletAddress: currency=%s, bipIndex=%s, address=%s}", this.currency, this.bipIndex,
				this.address);
	}
}
