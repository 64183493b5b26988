/*
 * JPA mapping of match_details: insert-only fill records tied to an order by orderId. There is no
 * uniqueness on orderId, so one order can have many rows, and IDX_ORDER_ID serves the lookup of
 * all fills of one order.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.enums.MatchType;
import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * One fill of an order, read back by orderId.
 */
@Entity
@Table(name = "match_details", indexes = { @Index(name = "IDX_ORDER_ID", columnList = "orderId") })
public class MatchDetail extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false)
    public long orderId;

    @Column(nullable = false, updatable = false, length = 32)
    public MatchType type;

    // Price and amount use up to 36 digits with 18 after the point, the same as the fee column.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal price;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    // Negative when a rebate was paid.
    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal fee;
}
