/*
 * Kinds of binding or verification a bind request can carry.
 */
package com.dallevex.crypto.ui.enums;

public enum BindType {

	BIND_GA,

	BIND_MOBILE,

	UNBIND_MOBILE,

	VERIFY_ADDRESS;

}
