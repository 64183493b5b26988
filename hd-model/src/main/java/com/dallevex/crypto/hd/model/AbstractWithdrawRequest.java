/*
 * Shared persistent columns for withdraw requests, mapped into each subclass's own table rather
 * than into a table of its own. The status and error fields stay updatable, while the currency,
 * the encrypted target address and the amount are fixed at insert.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public class AbstractWithdrawRequest extends AbstractEntity {

	@Column(nullable = false, length = 32)
	public SyncWithdrawStatus status;

	@Column(nullable = false, length = 32)
	public String errorCode;

	@Column(nullable = false, length = 100)
	public String errorMessage;

	@Column(nullable = false, length = 100)
	public String tx;

	@Column(nullable = false)
	public long withdrawTxId;

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false, updatable = false, length = 200)
	public String encryptedToAddress;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal amount;

	/**
	 * Decrypts the stored address on each call; the result is not a mapped column.
	 */
	@Transient
	public String getToAddress() {
		return EncryptService.decrypt(this.encryptedToAddress);
	}

	/**
	 * Any status other than ERROR counts as success, so every non-error state returns true.
	 */
	@Transient
	public boolean isSuccess() {
		return this.status != SyncWithdrawStatus.ERROR;
	}
}
