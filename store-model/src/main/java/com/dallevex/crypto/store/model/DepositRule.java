package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A deposit of at least amount needs confirms confirmations. The rules of a currency are replaced
 * as a whole, never updated.
 */
@Entity
@Table(name = "deposit_rules")
public class DepositRule extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String currency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    @Column(nullable = false, updatable = false)
    public int confirms;
}
