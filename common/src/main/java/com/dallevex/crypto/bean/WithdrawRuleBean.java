/*
 * Plain withdrawal settings: a disable flag, minimum amount, fee rate and fee bounds, with no
 * logic.
 */
package com.dallevex.crypto.bean;

import java.math.BigDecimal;

public class WithdrawRuleBean extends AbstractBean {

    public boolean withdrawDisabled;

    public BigDecimal minimumAmount;

    public BigDecimal feeRate;

    public BigDecimal minimumFee;

    public BigDecimal maximumFee;

}
