package com.dallevex.crypto.blockchain.hd;

import com.dallevex.crypto.util.HashUtil;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * The Key that ExtendedKey hands out: a compressed secp256k1 public key without a private part,
 * so it can verify but not sign.
 */
public class Secp256k1PublicKey implements Key {

	final byte[] publicKey;

	public Secp256k1PublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Always null: a key derived from an xpub has no private key.
	 */
	@Override
	public byte[] getPrivate() {
		return null;
	}

	@Override
	public byte[] getPublic() {
		return this.publicKey;
	}

	/**
	 * Hash160 of the compressed public key.
	 */
	@Override
	public byte[] getAddress() {
		return HashUtil.ripeMd160AsBytes(HashUtil.sha256AsBytes(this.publicKey));
	}

	@Override
	public boolean isCompressed() {
		return true;
	}

	@Override
	public Key clone() throws CloneNotSupportedException {
		return (Key) super.clone();
	}

	@Override
	public byte[] sign(byte[] data) throws InvalidDerivedKeyException {
		throw new InvalidDerivedKeyException("Cannot sign without a private key.");
	}

	/**
	 * Checks a DER encoded ECDSA signature of the given hash.
	 */
	@Override
	public boolean verify(byte[] data, byte[] signature) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
			BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
			ECDomainParameters domain = new ECDomainParameters(ExtendedKey.SPEC.getCurve(), ExtendedKey.SPEC.getG(),
					ExtendedKey.SPEC.getN(), ExtendedKey.SPEC.getH());
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, new ECPublicKeyParameters(ExtendedKey.SPEC.getCurve().decodePoint(this.publicKey), domain));
			return signer.verifySignature(data, r, s);
		} catch (RuntimeException e) {
			// a malformed signature is not a valid one:
			return false;
		}
	}

}
