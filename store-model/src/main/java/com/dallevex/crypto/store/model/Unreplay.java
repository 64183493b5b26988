package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A request id already used, so a second insert of the same id fails. Old rows are deleted by
 * createdAt.
 */
@Entity
@Table(name = "unreplays", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_UNIQUE_ID", columnNames = { "uniqueId" }) }, indexes = {
                @Index(name = "IDX_CREATEDAT", columnList = "createdAt") })
public class Unreplay extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 100)
    public String uniqueId;
}
