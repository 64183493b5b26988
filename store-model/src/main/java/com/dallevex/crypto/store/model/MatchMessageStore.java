package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Match message kept as JSON, one per orderId, so the master and the slave matcher store it once.
 */
@Entity
@Table(name = "match_message_stores", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_ORDER_ID", columnNames = { "orderId" }) })
public class MatchMessageStore extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Column(nullable = false, updatable = false)
    public long orderId;

    @Column(nullable = false, updatable = false, length = 100)
    public String hashStatus;

    @Column(nullable = false, updatable = false, columnDefinition = "TEXT")
    public String message;
}
