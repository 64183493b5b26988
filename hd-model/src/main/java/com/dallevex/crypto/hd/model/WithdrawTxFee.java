/*
 * Records a fee paid for a withdraw transaction, keyed by a unique id and tied to the transaction
 * hash and its block. The fee currency is stored apart from the withdrawn currency, and only the
 * status column can change after insert.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "withdraw_tx_fee", uniqueConstraints = @UniqueConstraint(name = "UNI_UNIQUE_ID", columnNames = "uniqueId"))
public class WithdrawTxFee extends AbstractEntity {

	@Column(nullable = false, length = 32)
	public WithdrawTxFeeStatus status;

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	/**
	 * May differ from currency, so feeAmount is read in feeCurrency units.
	 */
	@Column(nullable = false, updatable = false, length = 32)
	public String feeCurrency;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal feeAmount;

	@Column(nullable = false, updatable = false, length = 100)
	public String tx;

	@Column(nullable = false, updatable = false, length = 200)
	public String uniqueId;

	@Column(nullable = false, updatable = false, length = 100)
	public String blockHash;

	@Column(nullable = false, updatable = false)
	public long blockHeight;

	@Override
	public String toString() {
		return String.format("{WithdrawTxFee: %s status=%s, %s=%s, uniqueId=%s}", this.currency, this.status,
				this.feeCurrency, this.feeAmount, this.uniqueId);
	}

	/**
	 * Two states only, stored in the status column.
	 */
	public enum WithdrawTxFeeStatus {
		WITHDRAWED, SYNCED
	}
}
