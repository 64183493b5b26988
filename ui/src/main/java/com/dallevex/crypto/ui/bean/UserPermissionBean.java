/*
 * Three flags recording whether a user may withdraw, sign in and trade.
 */
package com.dallevex.crypto.ui.bean;

public class UserPermissionBean {

	public boolean canWithdraw;
	public boolean canSignin;
	public boolean canTrade;

}
