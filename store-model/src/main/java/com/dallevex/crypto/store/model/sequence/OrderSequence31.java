package com.dallevex.crypto.store.model.sequence;

import com.dallevex.crypto.store.model.base.AbstractOrderSequence;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Sequence table of sequence index 31.
 */
@Entity
@Table(name = "order_sequences_31", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_ORDER_ID", columnNames = { "orderId" }) }, indexes = {
                @Index(name = "IDX_SYMBOL", columnList = "symbol") })
public class OrderSequence31 extends AbstractOrderSequence {

}
