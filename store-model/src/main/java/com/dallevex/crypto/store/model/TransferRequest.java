/*
 * Transfer entity in transfer_requests, indexed on createdAt. It adds to the inherited insert-only
 * transfer columns a done flag that updates can change.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractTransfer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "transfer_requests", indexes = {
        @Index(name = "IDX_CREATEDAT", columnList = "createdAt") })
public class TransferRequest extends AbstractTransfer {

    @Column(nullable = false)
    public boolean done;
}
