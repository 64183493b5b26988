/*
 * Each sign-in is saved as a read-only row holding the user, the IP and the location, indexed by
 * userId so that a user's sign-ins can be looked up; toString prints all three fields.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * One row per sign-in, so a user has many.
 */
@Entity
@Table(name = "signin_logs", indexes = { @Index(name = "IDX_USERID", columnList = "userId") })
public class SigninLog extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    // Limited to 50 characters; never updated after insert.
    @Column(nullable = false, updatable = false, length = 50)
    public String ip;

    // Location has the same 50-character cap as ip and cannot be updated after insert either.
    @Column(nullable = false, updatable = false, length = 50)
    public String location;

    @Override
    public String toString() {
        return String.format("{SigninLog: userId=%s, ip=%s, location=%s}", this.userId, this.ip, this.location);
    }

}
