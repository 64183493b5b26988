package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.model.base.AbstractTransfer;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * account flow for spot accounts.
 */
@Entity
@Table(name = "spot_account_flows", indexes = {
        @Index(name = "IDX_CREATEDAT", columnList = "createdAt") })
public class SpotAccountFlow extends AbstractTransfer {

}
