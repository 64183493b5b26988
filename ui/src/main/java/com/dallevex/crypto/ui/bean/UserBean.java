/*
 * Holds a user's id, type and level on top of the permission flags.
 */
package com.dallevex.crypto.ui.bean;

import com.dallevex.crypto.enums.UserType;

public class UserBean extends UserPermissionBean {

	public long id;
	public UserType type;
	public long level;

}
