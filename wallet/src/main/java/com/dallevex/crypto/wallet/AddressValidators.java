package com.dallevex.crypto.wallet;

import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.wallet.validator.AddressValidator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs every validator registered for the currency's name; all must pass.
 */
@Component
public class AddressValidators {

	@Autowired
	List<AddressValidator> validators;

	/**
	 * Check if the address is correct.
	 * 
	 * @param c Currency information.
	 * @param address The address to check.
	 * @throws ApiException
	 */
	public void checkAddress(Currency c, String address) {
		// An alias lets a currency reuse another currency's address rules. If no validator accepts
		// the name, the address is not checked at all.
		String name = c.getName();
		if (c.getAddressAliasTo() != null) {
			name = c.getAddressAliasTo();
		}
		for (AddressValidator validator : validators) {
			if (validator.accept(name)) {
				validator.validate(address);
			}
		}
	}

}
