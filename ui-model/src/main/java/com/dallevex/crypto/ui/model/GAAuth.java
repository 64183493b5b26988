/*
 * Per-user authenticator secret, stored on a read-only entity base with insert-only columns.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Store user's GA authentication data.
 * 
 */
@Entity
@Table(name = "ga_auths", uniqueConstraints = @UniqueConstraint(name = "UNI_USERID", columnNames = "userId"))
public class GAAuth extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 50)
    public String secretKey;
}
