/*
 * Maps Item to wt_items. The static field and the Transient field have no column in the table
 * WarpDbTest creates, and name may be inserted but not updated.
 */
package com.dallevex.warpdb.model;

import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.store.AbstractEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "wt_items")
public class Item extends AbstractEntity {

	public static int ignoredStatic;

	@Column(nullable = false, updatable = false, length = 50)
	public String name;

	@Column(nullable = false, length = 32)
	public OrderStatus status;

	@Column(nullable = false, precision = 36, scale = 18)
	public BigDecimal amount;

	@Transient
	public String ignoredField;
}
