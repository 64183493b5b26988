/*
 * JPA mapping of withdraw_addresses. A saved address is stored only in encrypted form, and
 * getAddress decrypts it with the row's userId. Rows are insert-only and indexed by userId for
 * lookups per user.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Withdraw address saved by a user. The address is encrypted with userId as its key.
 */
@Entity
@Table(name = "withdraw_addresses", indexes = { @Index(name = "IDX_USER_ID", columnList = "userId") })
public class WithdrawAddress extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false, length = 100)
    public String addressHash;

    @Column(nullable = false, updatable = false, length = 1000)
    public String encryptedAddress;

    @Column(nullable = false, updatable = false, length = 200)
    public String description;

    @Transient
    public String getAddress() {
        // Decrypts on every call, passing userId as the reference id. Neither userId nor
        // encryptedAddress is updatable, so the key and the ciphertext stay paired for the life of
        // the row.
        return EncryptService.decryptWithRefId(this.userId, this.encryptedAddress);
    }
}
