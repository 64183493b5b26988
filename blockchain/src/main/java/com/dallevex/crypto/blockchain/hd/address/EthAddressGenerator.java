/*
 * Produces Ethereum-style addresses: a private key is first turned into its compressed public key,
 * which is then expanded and hashed.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class EthAddressGenerator extends AbstractAddressGenerator {

	@Override
	public String getCurrency() {
		return "ETH";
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
		byte[] uncompressed = compressedPublicKeyToUncompressedPublicKey(key);
		// Skips the leading prefix byte, so Keccak runs over the 64 bytes of x and y. Bytes 12 to
		// 31 of the 32-byte hash form the 20-byte address, written as 40 hex characters after 0x.
		byte[] keccak = HashUtil.keccakAsBytes(Arrays.copyOfRange(uncompressed, 1, uncompressed.length));
		// get last 20 bytes:
		byte[] hash = Arrays.copyOfRange(keccak, 12, 32);
		return "0x" + ByteUtil.toHexString(hash);
	}

}
