package com.dallevex.crypto.blockchain.hd;

/**
 * The Key that ExtendedKey hands out: a compressed secp256k1 public key without a private part;
 * only its public part is used.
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

	@Override
	public byte[] getAddress() {
		throw new UnsupportedOperationException();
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

	@Override
	public boolean verify(byte[] data, byte[] signature) {
		throw new UnsupportedOperationException();
	}

}
