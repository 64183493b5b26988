package com.dallevex.crypto.store.model.base;

import com.dallevex.crypto.store.EntitySupport;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Sequence row of an order. The id is the sequence id handed out by the sequencer, not a generated
 * one, and previousId links to the previous sequence id of the same symbol. Each of the 32
 * subclasses keeps these columns in its own table.
 */
@MappedSuperclass
public abstract class AbstractOrderSequence implements EntitySupport {

    @Id
    @Column(nullable = false, updatable = false)
    public long id;

    @Column(nullable = false, updatable = false)
    public long previousId;

    @Column(nullable = false, updatable = false)
    public long orderId;

    @Column(nullable = false, updatable = false, length = 32)
    public String symbol;

    @Column(nullable = false, updatable = false)
    public long createdAt;

    @Override
    public String toString() {
        return String.format("{%s: id=%s, previousId=%s, orderId=%s, symbol=%s}", getClass().getSimpleName(), this.id,
                this.previousId, this.orderId, this.symbol);
    }
}
