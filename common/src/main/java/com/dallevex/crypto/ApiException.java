package com.dallevex.crypto;

import com.dallevex.crypto.util.MapUtil;

/**
 * Error raised anywhere in the system and sent to the client as a JSON error response. Unchecked,
 * so it passes through services and callbacks without throws clauses.
 */
public class ApiException extends RuntimeException {

	public final ApiError error;

	/**
	 * Usually the name of the field or header at fault; may be null.
	 */
	public final String data;

	public ApiException(ApiError error) {
		this(error, null, error.name());
	}

	public ApiException(ApiError error, String data) {
		this(error, data, error.name());
	}

	public ApiException(ApiError error, String data, String message) {
		super(message);
		this.error = error;
		this.data = data;
	}

	/**
	 * The body sent with HTTP 400: {"error": ..., "data": ..., "message": ...}. RestClient reads the
	 * same keys back into an ApiException.
	 */
	public Object toErrorResponse() {
		return MapUtil.of("error", this.error.name(), "data", this.data, "message", getMessage());
	}
}
