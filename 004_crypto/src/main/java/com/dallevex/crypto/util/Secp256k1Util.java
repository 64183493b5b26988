package com.dallevex.crypto.util;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * Key helpers on the secp256k1 curve.
 */
public class Secp256k1Util {

	static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

	/**
	 * The 33-byte compressed public key of a 32-byte private key.
	 */
	public static byte[] toCompressedPublicKey(byte[] privateKey) {
		return CURVE.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(true);
	}

	/**
	 * The unsigned big-endian bytes of n, left-padded with zeros to length.
	 */
	public static byte[] bigIntegerToBytes(BigInteger n, int length) {
		byte[] bytes = n.toByteArray();
		if (bytes.length == length) {
			return bytes;
		}
		// toByteArray may add a leading sign byte:
		int start = bytes[0] == 0 ? 1 : 0;
		int count = bytes.length - start;
		if (count > length) {
			throw new IllegalArgumentException("Number too large for " + length + " bytes.");
		}
		byte[] result = new byte[length];
		System.arraycopy(bytes, start, result, length - count, count);
		return result;
	}
}
