package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 提币审核.
 */
@Entity
@Table(name = "withdraw_audits")
public class WithdrawAudit extends AbstractEntity {

}
