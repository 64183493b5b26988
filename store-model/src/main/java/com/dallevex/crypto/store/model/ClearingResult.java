/*
 * JPA mapping for the clearing_results table. Every column is non-null and not updatable, so a row
 * is written once, and the UNI_ORDER_ID constraint makes a second insert for the same orderId fail
 * at the database.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.MatchResultType;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One row per order whose match result was cleared, so a redelivered result is skipped.
 */
@Entity
@Table(name = "clearing_results", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_ORDER_ID", columnNames = { "orderId" }) })
public class ClearingResult extends AbstractReadOnlyEntity {

    // This is the key of UNI_ORDER_ID, so a duplicate value is rejected on insert.
    @Column(nullable = false, updatable = false)
    public long orderId;

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Column(nullable = false, updatable = false, length = 32)
    public MatchResultType type;

    @Column(nullable = false, updatable = false, length = 100)
    public String hashStatus;
}
