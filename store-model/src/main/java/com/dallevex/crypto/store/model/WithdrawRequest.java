/*
 * Persists one user's withdrawal of an amount in a currency to a destination address, with its
 * fee, status, error details and transaction field. The address is kept only in encrypted form and
 * decrypted on read with the user id as reference, so the stored value is unreadable without it.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.WithdrawStatus;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.AbstractEntity;
import com.dallevex.crypto.util.DateTimeUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "withdraw_requests", indexes = { @Index(name = "IDX_USER_ID", columnList = "userId") })
public class WithdrawRequest extends AbstractEntity {

	@Column(nullable = false, length = 32)
	public WithdrawStatus status;
	@Column(nullable = false, length = 32)
	public String errorCode;
	@Column(nullable = false, length = 100)
	public String errorMessage;

	// These creation fields are marked not updatable, so JPA leaves them out of UPDATE statements
	// and later changes to them are not written.
	@Column(nullable = false, updatable = false, length = 32)
	public String currency;
	@Column(nullable = false, updatable = false)
	public long userId;
	@Column(nullable = false, updatable = false, length = 1000)
	public String encryptedToAddress;
	// Precision 36 with scale 18 leaves 18 integer digits and 18 fractional digits.
	@Column(nullable = false, updatable = false, precision = 36, scale = 18)
	public BigDecimal amount;
	@Column(nullable = false, updatable = false, precision = 36, scale = 18)
	public BigDecimal withdrawFee;

	@Column(nullable = false, length = 200)
	public String tx;

	// get properties ////////////////////////////////////////////////////////////////////////////

	@Transient
	public String getToAddress() {
		// to address is encrypted with userId:
		return EncryptService.decryptWithRefId(this.userId, this.encryptedToAddress);
	}

	@Transient
	public boolean isCancellable() {
		// Expects status to be set; cancellability is decided by the status value.
		return this.status.isCancellable();
	}

	// object methods ////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// Leaves out the address and fee.
		return String.format("{WithdrawRequest: id=%s, userId=%s, %s=%s, createdAt=%s}", this.id, this.userId, this.currency, this.amount,
				DateTimeUtil.timestampToDateTimeZoneString(this.createdAt));
	}
}
