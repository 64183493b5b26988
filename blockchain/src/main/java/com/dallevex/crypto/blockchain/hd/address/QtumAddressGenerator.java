/*
 * Produces QTUM Base58Check addresses from secp256k1 keys. A compressed public key is hashed with
 * SHA-256 and then RIPEMD-160, and hash160PublicKeyToAddress adds the network byte and a checksum.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.util.Base58Util;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class QtumAddressGenerator extends AbstractAddressGenerator {

	@Override
	public String getCurrency() {
		return "QTUM";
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
		return hash160PublicKeyToAddress(hash160);
	}

	// ripe-md160 bytes to address:
	public static String hash160PublicKeyToAddress(byte[] hash160) {
		// Because the method is static, it can encode a hash160 without an instance. It prepends
		// QTUM_NETWORK_ID, appends the first 4 bytes of a double SHA-256 of those 21 bytes and
		// Base58-encodes the 25-byte result.
		byte[] hashWithNetworkId = ByteUtil.concat(QTUM_NETWORK_ID, hash160);
		byte[] checksum = HashUtil.sha256AsBytes(HashUtil.sha256AsBytes(hashWithNetworkId));
		byte[] address = ByteUtil.concat(hashWithNetworkId, Arrays.copyOfRange(checksum, 0, 4));
		return Base58Util.encode(address);
	}

	static final byte[] QTUM_NETWORK_ID = { 58 };
}
