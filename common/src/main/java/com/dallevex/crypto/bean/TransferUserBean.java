/*
 * Plain transfer between two users: flow type, reference, currency, amount and description. It
 * does no validation itself.
 */
package com.dallevex.crypto.bean;

import com.dallevex.crypto.enums.FlowType;

import java.math.BigDecimal;

public class TransferUserBean extends AbstractBean {

    public FlowType flowType;

    public String refType;

    public long refId;

    public long fromUserId;

    public long toUserId;

    public String currency;

    public BigDecimal amount;

    public String description;

}
