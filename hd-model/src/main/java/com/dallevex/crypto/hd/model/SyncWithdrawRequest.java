/*
 * Withdraw request tied to a withdrawRequestId. It adds the fee charged and an apiSynced flag to
 * the shared withdraw columns. Each withdrawRequestId maps to at most one row.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.service.EncryptService;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sync_withdraw_requests", uniqueConstraints = {
		@UniqueConstraint(name = "UNI_WR_ID", columnNames = "withdrawRequestId") })
public class SyncWithdrawRequest extends AbstractWithdrawRequest {

	// The only updatable column added here; the request id and the fee are fixed at insert.
	@Column(nullable = false)
	public boolean apiSynced;

	@Column(nullable = false, updatable = false)
	public long withdrawRequestId;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal withdrawFee;

	// Decrypts the target address for the output text.
	@Override
	public String toString() {
		return String.format(
				"{SyncWithdrawRequest: withdrawRequestId=%s, withdrawTxId=%s, status=%s, currency=%s, toAddress=%s, amount=%s, withdrawFee=%s, errorCode=%s}",
				this.withdrawRequestId, this.withdrawTxId, this.status, this.currency,
				EncryptService.decrypt(this.encryptedToAddress), this.amount, this.withdrawFee, this.errorCode);
	}
}
