package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Stored currency definition. Rows are only inserted, and the name is unique.
 */
@Entity
@Table(name = "currencies", uniqueConstraints = { @UniqueConstraint(name = "UNI_NAME", columnNames = { "name" }) })
public class CurrencyEntity extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String name;

    @Column(nullable = false, updatable = false)
    public boolean legal;

    // Empty for tokens, which derive their addresses from the currency they are issued on.
    @Column(nullable = false, updatable = false, length = 1000)
    public String encryptedXpubKey;

    @Column(nullable = false, updatable = false, length = 32)
    public String addressAliasTo;

    @Column(nullable = false, updatable = false)
    public boolean token;

    @Column(nullable = false, updatable = false, length = 100)
    public String tokenContractAddress;

    @Column(nullable = false, updatable = false)
    public int tokenDecimals;

    @Column(nullable = false, updatable = false, length = 32)
    public String tokenIssuesOn;

    // JSON object of string values; empty means none.
    @Column(nullable = false, updatable = false, length = 1000)
    public String meta;

    @Override
    public String toString() {
        return String.format("{CurrencyEntity: name=%s, legal=%s, token=%s, tokenIssuesOn=%s, addressAliasTo=%s}",
                this.name, this.legal, this.token, this.tokenIssuesOn, this.addressAliasTo);
    }
}
