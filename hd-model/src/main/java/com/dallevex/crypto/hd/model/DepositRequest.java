/*
 * Persisted record of an incoming deposit to an HD-derived address, one row per uniqueId, with an
 * index on block hash for lookups by block. The address is stored encrypted and decrypted with the
 * bipIndex as reference. Equality compares the deposit's own fields rather than its status or
 * database row.
 */
package com.dallevex.crypto.hd.model;

import com.dallevex.crypto.enums.DepositStatus;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "deposit_requests", indexes = { @Index(name = "IDX_BLOCK_HASH", columnList = "blockHash") }, uniqueConstraints = {
		@UniqueConstraint(name = "UNI_UNIQUE_ID", columnNames = { "uniqueId" }) })
public class DepositRequest extends AbstractEntity {

	@Column(nullable = false, updatable = false, length = 32)
	public String currency;

	@Column(nullable = false, updatable = false)
	public int bipIndex;

	@Column(nullable = false, updatable = false, length = 1000)
	public String encryptedToAddress;

	@Column(nullable = false, updatable = false, scale = 18, precision = 36)
	public BigDecimal amount;

	@Column(nullable = false, updatable = false)
	public boolean shouldAudit;

	@Column(nullable = false, updatable = false, length = 200)
	public String uniqueId;

	@Column(nullable = false, updatable = false, length = 100)
	public String blockHash;

	@Column(nullable = false, updatable = false)
	public long blockHeight;

	@Column(nullable = false)
	public DepositStatus status;

	// Decrypts with bipIndex as the reference value, unlike the withdraw requests, which decrypt
	// without one.
	@Transient
	public String getToAddress() {
		return EncryptService.decryptWithRefId(this.bipIndex, this.encryptedToAddress);
	}

	// Ignores status, shouldAudit and the entity id. A null argument fails the instanceof test and
	// returns false, while a null amount on either side throws.
	@Override
	public boolean equals(Object o) {
		if (o instanceof DepositRequest) {
			DepositRequest req = (DepositRequest) o;
			return this.bipIndex == req.bipIndex && Objects.equals(this.currency, req.currency)
					&& Objects.equals(this.encryptedToAddress, req.encryptedToAddress)
					&& this.amount.compareTo(req.amount) == 0 && Objects.equals(this.uniqueId, req.uniqueId)
					&& Objects.equals(this.blockHash, req.blockHash) && this.blockHeight == req.blockHeight;
		}
		return false;
	}

	// Amounts are scaled to 18 places before hashing so that values equal under compareTo hash
	// alike: 1.5 and 1.50 both become 1.500000000000000000.
	@Override
	public int hashCode() {
		return Objects.hash(this.bipIndex, this.currency, getToAddress(), this.amount.setScale(18, RoundingMode.DOWN),
				this.uniqueId, this.blockHash, this.blockHeight);
	}

	// Prints the decrypted address, so each call performs a decryption.
	@Override
	public String toString() {
		return String.format("{DepositRequest: status=%s, %s=%s, bipIndex=%s, shouldAudit=%s, toAddress=%s, uniqueId=%s}",
				this.status, this.currency, this.amount, this.bipIndex, this.shouldAudit, getToAddress(), this.uniqueId);
	}
}
