package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Deposit address of a user. A user has one address per currency, and each bipIndex is used once
 * per currency, so two users racing for the next index fail on UNI_CUR_INDEX.
 */
@Entity
@Table(name = "hd_deposit_addresses", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_USER_CUR", columnNames = { "userId", "currency" }),
        @UniqueConstraint(name = "UNI_CUR_INDEX", columnNames = { "currency", "bipIndex" }) })
public class HDDepositAddress extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false)
    public int bipIndex;

    @Column(nullable = false, updatable = false, length = 100)
    public String address;
}
