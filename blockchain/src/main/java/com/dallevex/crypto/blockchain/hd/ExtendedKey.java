package com.dallevex.crypto.blockchain.hd;

import com.dallevex.crypto.util.Base58Util;
import com.dallevex.crypto.util.ByteUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * BIP-32 extended public key (xpub). An xpub carries no private key, so only non-hardened children
 * can be derived from it.
 */
public class ExtendedKey {

	static final ECParameterSpec SPEC = ECNamedCurveTable.getParameterSpec("secp256k1");

	final Key master;
	final byte[] chainCode;

	ExtendedKey(Key master, byte[] chainCode) {
		this.master = master;
		this.chainCode = chainCode;
	}

	/**
	 * Parses a Base58Check serialized xpub: version (4), depth (1), parent fingerprint (4), child
	 * number (4), chain code (32) and compressed public key (33), 78 bytes in all. The version is
	 * not checked, so xpubs of any network are accepted.
	 */
	public static ExtendedKey parse(String serialized) {
		byte[] data = Base58Util.decodeChecked(serialized);
		if (data.length != 78) {
			throw new IllegalArgumentException("Invalid extended key: bad length.");
		}
		byte[] pubKey = Arrays.copyOfRange(data, 45, 78);
		if (pubKey[0] != 0x02 && pubKey[0] != 0x03) {
			throw new IllegalArgumentException("Invalid extended key: not a public key.");
		}
		return new ExtendedKey(new Secp256k1PublicKey(pubKey), Arrays.copyOfRange(data, 13, 45));
	}

	public Key getMaster() {
		return this.master;
	}

	/**
	 * Public child derivation: I = HMAC-SHA512(chain code, K || index), child K = I[0..32]*G + K and
	 * child chain code = I[32..64]. A negative index is a hardened one, which needs the private key.
	 */
	public ExtendedKey getChild(int index) throws InvalidDerivedKeyException {
		if (index < 0) {
			throw new InvalidDerivedKeyException("Cannot derive hardened child from a public key: " + index);
		}
		byte[] pubKey = this.master.getPublic();
		byte[] data = ByteUtil.concat(pubKey, ByteBuffer.allocate(4).putInt(index).array());
		HMac hmac = new HMac(new SHA512Digest());
		hmac.init(new KeyParameter(this.chainCode));
		hmac.update(data, 0, data.length);
		byte[] lr = new byte[64];
		hmac.doFinal(lr, 0);
		BigInteger il = new BigInteger(1, Arrays.copyOfRange(lr, 0, 32));
		// BIP-32 says to skip to the next index in these two (very unlikely) cases:
		if (il.compareTo(SPEC.getN()) >= 0) {
			throw new InvalidDerivedKeyException("Invalid derived key at index " + index + ": IL >= n.");
		}
		ECPoint child = SPEC.getG().multiply(il).add(SPEC.getCurve().decodePoint(pubKey)).normalize();
		if (child.isInfinity()) {
			throw new InvalidDerivedKeyException("Invalid derived key at index " + index + ": point at infinity.");
		}
		return new ExtendedKey(new Secp256k1PublicKey(child.getEncoded(true)), Arrays.copyOfRange(lr, 32, 64));
	}

}
