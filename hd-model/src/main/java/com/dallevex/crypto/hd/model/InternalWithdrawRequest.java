/*
 * Withdraw request kept in its own table for internal transfers, reusing every column of the
 * shared base and adding none.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.service.EncryptService;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Internal withdraw request, without a withdrawRequestId.
 */
@Entity
@Table(name = "internal_withdraw_requests")
public class InternalWithdrawRequest extends AbstractWithdrawRequest {

	/**
	 * Same rule as the base: every status except ERROR is success.
	 */
	@Override
	@Transient
	public boolean isSuccess() {
		return this.status != SyncWithdrawStatus.ERROR;
	}

	/**
	 * Decrypts the target address for the output text.
	 */
	@Override
	public String toString() {
		return String.format(
				"{SyncWithdrawRequest: withdrawTxId=%s, status=%s, currency=%s, toAddress=%s, amount=%s, errorCode=%s}",
				this.withdrawTxId, this.status, this.currency, EncryptService.decrypt(this.encryptedToAddress),
				this.amount, this.errorCode);
	}
}
