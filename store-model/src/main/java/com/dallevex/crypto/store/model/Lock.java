package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.EntitySupport;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Database lease. The id is the lock name, so only one row per name can exist.
 */
@Entity
@Table(name = "locks")
public class Lock implements EntitySupport {

    @Id
    @Column(nullable = false, updatable = false, length = 100)
    public String id;

    @Column(nullable = false, updatable = false, length = 100)
    public String owner;

    @Column(nullable = false)
    public long expiresAt;
}
