/*
 * Builds EOS public key strings from secp256k1 keys: the compressed public key plus the first four
 * bytes of its RIPEMD-160 hash, Base58-encoded behind an "EOS" prefix. A derived address is
 * reported as the index-0 string, with the derived index's key, minus its prefix, carried as a
 * memo parameter.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.blockchain.hd.InvalidDerivedKeyException;
import com.dallevex.crypto.util.Base58Util;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * Generate address for eos.
 */
@Component
public class EosAddressGenerator extends AbstractAddressGenerator {

	/**
	 * Index-0 address, null until the first derivePublicAddress call fills it, then reused by
	 * every later call.
	 */
	String addressOfBip0 = null;

	@Override
	public String getCurrency() {
		return "EOS";
	}

	@Override
	public String derivePublicAddress(int index) throws InvalidDerivedKeyException {
		// use the fixed address of index 0 and put the derived key (without "EOS" prefix) into the memo:
		if (addressOfBip0 == null) {
			addressOfBip0 = super.derivePublicAddress(0);
		}
		// substring(3) drops the three characters "EOS", so index 5 gives a string of the form
		// "EOS<key0>?memo=<key5>".
		String derived = super.derivePublicAddress(index).substring(3);
		return String.format("%s?memo=%s", addressOfBip0, derived);
	}

	@Override
	public String fromPrivateKey(byte[] key) {
		checkPrivateKey(key);
		byte[] compressed = Secp256k1Util.toCompressedPublicKey(key);
		return _fromCompressedPublicKey(compressed);
	}

	@Override
	public String fromPublicKey(byte[] key) {
		checkCompressedPublicKey(key);
		return _fromCompressedPublicKey(key);
	}

	private static String _fromCompressedPublicKey(byte[] compressed) {
		byte[] checksum = HashUtil.ripeMd160AsBytes(compressed);
		// A 33-byte compressed key plus the 4-byte checksum gives 37 bytes to encode.
		byte[] address = ByteUtil.concat(compressed, Arrays.copyOfRange(checksum, 0, 4));
		return "EOS" + Base58Util.encode(address);
	}
}
