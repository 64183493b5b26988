/*
 * JPA entity for the clearing_txs table, holding one row for each taker and maker order pair, with
 * the match price and amount stored as long values.
 */
package com.dallevex.crypto.clearing;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "clearing_txs", uniqueConstraints = @UniqueConstraint(columnNames = { "takerOrderId", "makerOrderId" }))
public class ClearingTransaction extends AbstractEntity {

    public long takerOrderId;
    public long makerOrderId;
    public long matchPrice;
    public long matchAmount;
}
