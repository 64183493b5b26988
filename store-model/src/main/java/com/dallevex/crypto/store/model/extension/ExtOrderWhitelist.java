/*
 * Stores which symbols a user is listed for. UNI_USER_SYMBOL rejects a duplicate user and symbol
 * pair, and since both columns are insert-only, changing a symbol takes a delete and a new insert.
 */
package com.dallevex.crypto.store.model.extension;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * order whitelist for an user.
 */
@Entity
@Table(name = "ext_order_whitelist", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_USER_SYMBOL", columnNames = { "userId", "symbol" }) })
public class ExtOrderWhitelist extends AbstractEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    // Holds at most 32 characters.
    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Override
    public String toString() {
        return String.format("{ExtOrderWhitelist: userId=%s, symbol=%s}", userId, symbol);
    }

}
