/*
 * Read-only entity mapped to the order_statistics table, with no fields beyond those it inherits.
 */
package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "order_statistics")
public class OrderStatistic extends AbstractReadOnlyEntity {

}
