package com.dallevex.crypto;

/**
 * An ApiException that hints the system may be compromised (e.g. a stored value fails its check).
 * Callers may catch it before ApiException to stop the program.
 */
public class ApiSecurityException extends ApiException {

	public ApiSecurityException(ApiError error, String data) {
		super(error, data);
	}

	public ApiSecurityException(ApiError error, String data, String message) {
		super(error, data, message);
	}
}
