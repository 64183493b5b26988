/*
 * Accepts only the name QTUM. It rejects an address unless its checked Base58 decoding gives
 * exactly 21 bytes starting with 0x3a, and it raises ApiException with ADDRESS_INVALID on the
 * address field otherwise.
 */
package com.dallevex.crypto.wallet.validator;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.util.Base58Util;

import org.springframework.stereotype.Component;

@Component
public class QtumAddressValidator implements AddressValidator {

	@Override
	public void validate(String address) {
		byte[] data = Base58Util.decodeChecked(address);
		if (data.length != 21) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address",
					"Bad length of decoded bytes: expect 21 but actual " + data.length + " when decode address: " + address);
		}
		// leading byte must be 0x3a:
		if (data[0] != 0x3a) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Leading byte is not 0x3a: " + address);
		}
	}

	@Override
	public boolean accept(String name) {
		return "QTUM".equals(name);
	}

}
