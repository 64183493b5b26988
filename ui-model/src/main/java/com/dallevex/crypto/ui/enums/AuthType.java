package com.dallevex.crypto.ui.enums;

/**
 * Authentication kinds. GA is the only constant defined here.
 */
public enum AuthType {

	// Google Authentication:
	GA;

}
