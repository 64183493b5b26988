/*
 * Plain data bean of a currency's name, flags, token contract details and string settings, with no
 * logic.
 */
package com.dallevex.crypto.bean;

public class CurrencyBean extends AbstractBean {

    public String name;

    public boolean legal;

    public String addressAliasTo;

    public String xpubKey;

    public boolean token;

    public String tokenContractAddress;

    public int tokenDecimals;

    public String tokenIssuesOn;

    public String meta;
}
