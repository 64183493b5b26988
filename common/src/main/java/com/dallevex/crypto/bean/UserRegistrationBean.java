package com.dallevex.crypto.bean;

/**
 * Request to create a trader in the exchange, sent by the UI when a user signs up.
 */
public class UserRegistrationBean extends AbstractBean {

    public long referrerId;

    public boolean canSignin;

    public boolean canTrade;

    public boolean canWithdraw;

}
