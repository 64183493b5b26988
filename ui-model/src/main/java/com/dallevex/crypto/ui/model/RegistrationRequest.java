/*
 * Pending sign-up held until it expires. It stores the email, display name, code, password value,
 * language and referrer, all insert-only on a read-only entity base.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique email allows only one outstanding request per address, so a second request for the
 * same email is rejected at insert.
 */
@Entity
@Table(name = "registration_requests", uniqueConstraints = @UniqueConstraint(name = "UNI_EMAIL", columnNames = "email"))
public class RegistrationRequest extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 50)
    public String email;

    @Column(nullable = false, updatable = false, length = 50)
    public String name;

    @Column(nullable = false, updatable = false, length = 50)
    public String code;

    @Column(nullable = false, updatable = false, length = 100)
    public String passwd;

    @Column(nullable = false, updatable = false, length = 32)
    public LangType lang;

    @Column(nullable = false, updatable = false)
    public long expiresAt;

    @Column(nullable = false, updatable = false)
    public long referrerId;

    @Transient
    public boolean isExpired() {
        // The comparison is strict. For example, with expiresAt at 1000 the request is live at
        // time 1000 and expired at 1001.
        return this.expiresAt < System.currentTimeMillis();
    }
}
