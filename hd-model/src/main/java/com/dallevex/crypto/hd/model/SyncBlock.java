/*
 * Read-only record of a synced block per currency, with its hash and a fee amount. The unique
 * constraint on height and currency keeps a single row per height, so a different hash at the same
 * height cannot be stored as a second row.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sync_blocks", uniqueConstraints = { @UniqueConstraint(name = "UNI_HEIGHT_CUR", columnNames = {
		"height", "currency" }) })
public class SyncBlock extends AbstractReadOnlyEntity {

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false, updatable = false, length = 100)
	public String hash;

	@Column(nullable = false, updatable = false)
	public long height;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal fee;

	@Override
	public String toString() {
		return String.format("{SyncBlock: currency=%s, height=%s, hash=%s, fee=%s}", this.currency, this.height,
				this.hash, this.fee);
	}
}
