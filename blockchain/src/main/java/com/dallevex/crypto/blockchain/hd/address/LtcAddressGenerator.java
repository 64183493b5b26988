/*
 * Turns a secp256k1 private key, or a compressed public key, into a Litecoin mainnet address using
 * the same Hash160 and Base58Check steps as the Bitcoin generator, with 0x30 as the version byte.
 * fromPrivateKey compresses the public key and delegates to fromPublicKey, so both paths share the
 * key check and hashing.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.util.Base58Util;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * Generate address for ltc.
 */
@Component
public class LtcAddressGenerator extends AbstractAddressGenerator {

	@Override
	public String getCurrency() {
		return "LTC";
	}

	@Override
	public String fromPrivateKey(byte[] key) {
		checkPrivateKey(key);
		byte[] pubKey = Secp256k1Util.toCompressedPublicKey(key);
		return fromPublicKey(pubKey);
	}

	@Override
	public String fromPublicKey(byte[] key) {
		checkCompressedPublicKey(key);
		byte[] hash160 = HashUtil.ripeMd160AsBytes(HashUtil.sha256AsBytes(key));
		return _hash160PublicKeyToAddress(hash160);
	}

	private static String _hash160PublicKeyToAddress(byte[] hash160) {
		// prepend 0x30 for Litecoin mainnet:
		byte[] hashWithNetworkId = ByteUtil.concat(LITECOIN_NETWORK_ID, hash160);
		// calculate checksum:
		byte[] checksum = HashUtil.sha256AsBytes(HashUtil.sha256AsBytes(hashWithNetworkId));
		// get 1st 4 bytes:
		byte[] address = ByteUtil.concat(hashWithNetworkId, Arrays.copyOfRange(checksum, 0, 4));
		// The 25-byte array, 0x30 plus the 20-byte hash plus the 4-byte checksum, is
		// Base58-encoded.
		return Base58Util.encode(address);
	}

	/**
	 * 0x30 is decimal 48; this byte is the only difference from the Bitcoin generator's encoding.
	 */
	static final byte[] LITECOIN_NETWORK_ID = new byte[] { 0x30 };
}
