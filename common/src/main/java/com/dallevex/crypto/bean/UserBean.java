package com.dallevex.crypto.bean;

/**
 * A user as the exchange API returns it; only the id is read.
 */
public class UserBean extends AbstractBean {

    public long id;

}
