/*
 * Plain record of a user's currency balance, with a type and a reference id.
 */
package com.dallevex.crypto.bean;

import java.math.BigDecimal;

public class SpotAccountBean extends AbstractBean {
    public long userId;
    public String currency;
    public String type;
    public long refId;
    public BigDecimal balance;
}
