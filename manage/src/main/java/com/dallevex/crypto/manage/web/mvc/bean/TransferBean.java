/*
 * Mutable holder for a transfer request between two users, with currency, flow type, amount and
 * description.
 */
package com.dallevex.crypto.manage.web.mvc.bean;

import com.dallevex.crypto.enums.FlowType;

import java.math.BigDecimal;

public class TransferBean {

	public long fromUserId;
	public long toUserId;
	public String currency;
	public FlowType flowType;
	public BigDecimal amount;
	public String description;

}
