package com.dallevex.crypto.blockchain.hd;

/**
 * Represent a private/public key pair.
 * 
 */
public interface Key extends Cloneable {

    /**
     * Get private key data in bytes. 32 bytes.
     */
    byte[] getPrivate();

    /**
     * 33 bytes.
     */
    byte[] getPublic();

    /**
     * 20 bytes.
     */
    byte[] getAddress();

    boolean isCompressed();

    /**
     * Narrows Object.clone to a public method returning Key, so implementations must declare it
     * public.
     */
    Key clone() throws CloneNotSupportedException;

    byte[] sign(byte[] data) throws InvalidDerivedKeyException;

    boolean verify(byte[] data, byte[] signature);

}
