package com.dallevex.crypto.wallet.validator;

/**
 * If address is invalid, throw an ApiException.
 */
public interface AddressValidator {

	/**
	 * Returns normally when the address is valid.
	 */
	void validate(String address);

	/**
	 * Decides by currency name, or by the alias name when one is set.
	 */
	boolean accept(String name);

}
