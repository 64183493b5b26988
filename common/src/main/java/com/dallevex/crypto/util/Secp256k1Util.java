package com.dallevex.crypto.util;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.util.BigIntegers;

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
		return BigIntegers.asUnsignedByteArray(length, n);
	}
}
