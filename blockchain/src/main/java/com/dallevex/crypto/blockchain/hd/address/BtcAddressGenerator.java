/*
 * Turns a secp256k1 private key, or a compressed public key, into a Bitcoin mainnet address.
 * fromPrivateKey derives the compressed public key and hands it to fromPublicKey, which hashes it
 * with SHA-256 then RIPEMD-160 and passes the result to the private encoder for version byte,
 * checksum and Base58.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.util.Base58Util;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * Generate address for btc.
 */
@Component
public class BtcAddressGenerator extends AbstractAddressGenerator {

	@Override
	public String getCurrency() {
		return "BTC";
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
		// RIPEMD-160 yields 20 bytes, which become the address payload.
		byte[] hash160 = HashUtil.ripeMd160AsBytes(HashUtil.sha256AsBytes(key));
		return _hash160PublicKeyToAddress(hash160);
	}

	private static String _hash160PublicKeyToAddress(byte[] hash160) {
		// prepend 0x00 for Bitcoin mainnet:
		byte[] hashWithNetworkId = ByteUtil.concat(BITCOIN_NETWORK_ID, hash160);
		// calculate checksum:
		byte[] checksum = HashUtil.sha256AsBytes(HashUtil.sha256AsBytes(hashWithNetworkId));
		// get 1st 4 bytes:
		byte[] address = ByteUtil.concat(hashWithNetworkId, Arrays.copyOfRange(checksum, 0, 4));
		// For a 20-byte hash the encoded array is 25 bytes: 1 version byte, 20 hash bytes and 4
		// checksum bytes.
		return Base58Util.encode(address);
	}

	/**
	 * Prepended as the version byte before the checksum is taken, so the checksum covers it too.
	 */
	static final byte[] BITCOIN_NETWORK_ID = new byte[] { 0x00 };
}
