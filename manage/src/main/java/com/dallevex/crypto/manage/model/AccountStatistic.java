package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 账户统计.
 */
@Entity
@Table(name = "account_statistics")
public class AccountStatistic extends AbstractReadOnlyEntity {

}
