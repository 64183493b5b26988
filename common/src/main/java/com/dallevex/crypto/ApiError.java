/*
 * Each constant carries its description in an ApiDescription annotation, which is read by
 * reflection. ApiException holds one of these constants and writes its name into the error
 * response body.
 */
package com.dallevex.crypto;

/**
 * Error codes returned by the API. The name is what clients see in the "error" field of an error
 * response, so renaming a constant breaks every client that checks it.
 */
public enum ApiError {

	/**
	 * The ApiException(ApiError) constructor also uses the name as the message. A bare new
	 * ApiException(PARAMETER_INVALID) therefore sends PARAMETER_INVALID as both "error" and
	 * "message", with "data" null.
	 */
	@ApiDescription("Invalid parameter.")
	PARAMETER_INVALID,

	@ApiDescription("Internal server error.")
	INTERNAL_SERVER_ERROR,

	@ApiDescription("Operation failed.")
	OPERATION_FAILED,

	/**
	 * Token.decrypt throws this code for a malformed token, a bad signature or an expired token,
	 * with the message set to "Invalid token." or "Token expired.".
	 */
	@ApiDescription("Sign in required.")
	AUTH_SIGNIN_REQUIRED,

	@ApiDescription("Sign in failed: bad email or password.")
	AUTH_SIGNIN_FAILED,

	@ApiDescription("Invalid Google Authenticator code.")
	AUTH_GA_INVALID,

	@ApiDescription("User is not allowed to access this API.")
	AUTH_USER_FORBIDDEN,

	@ApiDescription("Invalid API key.")
	AUTH_APIKEY_INVALID,

	@ApiDescription("API key is disabled.")
	AUTH_APIKEY_DISABLED,

	@ApiDescription("Invalid API signature.")
	AUTH_SIGNATURE_INVALID,

	@ApiDescription("Request is forbidden from this IP address.")
	AUTH_IP_FORBIDDEN,

	@ApiDescription("User not found.")
	USER_NOT_FOUND,

	@ApiDescription("Email already exists.")
	USER_EMAIL_EXIST,

	@ApiDescription("User cannot sign in.")
	USER_CANNOT_SIGNIN,

	@ApiDescription("User cannot trade.")
	USER_CANNOT_TRADE,

	@ApiDescription("Order not found.")
	ORDER_NOT_FOUND,

	@ApiDescription("Order cannot be cancelled.")
	ORDER_CANNOT_CANCEL,

	@ApiDescription("Freeze account failed.")
	ACCOUNT_FREEZE_FAILED,

	@ApiDescription("Unfreeze account failed.")
	ACCOUNT_UNFREEZE_FAILED,

	@ApiDescription("Invalid address.")
	ADDRESS_INVALID,

	@ApiDescription("Address check failed.")
	ADDRESS_CHECK_FAILED,

	@ApiDescription("Maximum number of addresses reached.")
	ADDRESS_MAXIMUM,

	@ApiDescription("Deposit failed.")
	DEPOSIT_FAILED,

	@ApiDescription("Withdraw is disabled.")
	WITHDRAW_DISABLED,

	@ApiDescription("Invalid withdraw status.")
	WITHDRAW_INVALID_STATUS;

}
