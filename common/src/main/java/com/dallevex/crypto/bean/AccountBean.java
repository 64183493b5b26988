/*
 * Plain holder of one currency's available, frozen and locked balances.
 */
package com.dallevex.crypto.bean;

import java.math.BigDecimal;

public class AccountBean {

    public String currency;

    public BigDecimal available;

    public BigDecimal frozen;

    public BigDecimal locked;

}
