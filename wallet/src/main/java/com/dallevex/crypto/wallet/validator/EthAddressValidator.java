/*
 * Checks ETH addresses: the text must be 0x followed by 40 hex digits. Unless it is all lowercase
 * and allowLowerCase is on (the default), its letter case must also match the checksum casing that
 * toCheckedAddress derives from a Keccak-256 hash of the lowercase hex.
 */
package com.dallevex.crypto.wallet.validator;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.util.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EthAddressValidator implements AddressValidator {

	@Value("${crypto.wallet.address.eth.allow-lower-case:true}")
	boolean allowLowerCase;

	@Override
	public void validate(String address) {
		if (address == null || !ETH_ADDR_PATTERN.matcher(address).matches()) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Invalid eth address: " + address);
		}
		// An all-uppercase address is not exempt: it passes only if it equals the checksum casing
		// exactly.
		if (this.allowLowerCase && address.equals(address.toLowerCase())) {
			return;
		}
		String checkedAddress = toCheckedAddress(address);
		if (!address.equals(checkedAddress)) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Checksum failed for eth address: " + address);
		}
	}

	@Override
	public boolean accept(String name) {
		return "ETH".equals(name);
	}

	/**
	 * Convert eth address to checked address.
	 */
	public static String toCheckedAddress(String address) {
		if (address == null || !ETH_ADDR_PATTERN.matcher(address).matches()) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Invalid eth address: " + address);
		}
		String lowercaseAddress = address.substring(2).toLowerCase();
		// Hashes the 40 lowercase hex characters as UTF-8 text, not the 20 bytes they spell; the
		// loop reads only the first 40 hex digits of the result.
		String hash = keccakHash(lowercaseAddress);
		StringBuilder sb = new StringBuilder(42);
		sb.append("0x");
		for (int i = 0; i < lowercaseAddress.length(); i++) {
			char ch = lowercaseAddress.charAt(i);
			char h = hash.charAt(i);
			// Digits keep their form. A letter is uppercased when the hash digit at its position
			// is 8 or above, so 'c' with hash digit '9' becomes 'C', while 'c' with '3' stays 'c'.
			if (ch >= 'a' && ch <= 'f' && h >= '8') { // hash[i] >= 0x8
				sb.append(Character.toUpperCase(ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	static String keccakHash(String s) {
		byte[] input = s.getBytes(StandardCharsets.UTF_8);
		Digest d = new KeccakDigest(256);
		byte[] out = new byte[d.getDigestSize()];
		d.update(input, 0, input.length);
		d.doFinal(out, 0);
		return ByteUtil.toHexString(out);
	}

	static final Pattern ETH_ADDR_PATTERN = Pattern.compile("^0x[0-9A-Fa-f]{40}$");

	static final Pattern ETH_ADDR_LOWER_PATTERN = Pattern.compile("^0x[0-9a-f]{40}$");

}
