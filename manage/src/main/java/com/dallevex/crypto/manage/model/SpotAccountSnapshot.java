/*
 * Read-only record of one user's balance in one currency at a point in time, with a toString that
 * renders the timestamp through DateTimeUtil.
 */
package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;
import com.dallevex.crypto.util.DateTimeUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "spot_account_snapshots")
public class SpotAccountSnapshot extends AbstractReadOnlyEntity {

	@Column(nullable = false, updatable = false)
	public long userId;

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	/**
	 * Precision 36 with scale 18 leaves 18 digits before the decimal point and 18 after it; unlike
	 * the other columns, balance is not marked updatable = false.
	 */
	@Column(nullable = false, precision = 36, scale = 18)
	public BigDecimal balance;

	@Column(nullable = false, updatable = false)
	public long snapshotAt;

	@Override
	public String toString() {
		return String.format("{SpotAccountSnapshot: id=%s, userId=%s, currency=%s, balance=%s, snapshotAt=%s}", this.id,
				this.userId, this.currency, this.balance, DateTimeUtil.timestampToString(snapshotAt));
	}

}
