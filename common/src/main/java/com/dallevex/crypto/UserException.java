package com.dallevex.crypto;

/**
 * User-facing error whose message is shown on the page as it is.
 */
public class UserException extends RuntimeException {

	public UserException(String message) {
		super(message);
	}
}
