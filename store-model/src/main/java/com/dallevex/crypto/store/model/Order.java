/*
 * Concrete entity for the orders table. The shared order columns come from AbstractOrder, and this
 * class adds the database-generated id and its string form.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractOrder;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The id is generated on insert and is the order id seen by users.
 */
@Entity
@Table(name = "orders", indexes = { @Index(name = "IDX_USER_ID", columnList = "userId") })
public class Order extends AbstractOrder {

    // IDENTITY means the database assigns the value on insert, so the field stays 0 until the row
    // is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(nullable = false, updatable = false)
    public long id;

    @Override
    protected String idAsString() {
        return String.valueOf(this.id);
    }
}
