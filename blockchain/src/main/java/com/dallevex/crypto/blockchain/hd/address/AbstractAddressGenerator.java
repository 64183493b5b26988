/*
 * Base for Spring-managed generators that turn secp256k1 keys into address strings for one
 * currency. Subclasses supply the currency code and the key-to-address encoding.
 * derivePublicAddress reads the currency's xpub, derives the child public key at an index and
 * passes it to fromPublicKey. checkDerivedAddress compares a given address with that result.
 * Shared helpers check key lengths and expand compressed keys.
 */
package com.dallevex.crypto.blockchain.hd.address;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiSecurityException;
import com.dallevex.crypto.blockchain.hd.ExtendedKey;
import com.dallevex.crypto.blockchain.hd.InvalidDerivedKeyException;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.SymbolLoader;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.Secp256k1Util;

import java.math.BigInteger;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAddressGenerator {

    @Autowired
    SymbolLoader symbolLoader;

    public abstract String getCurrency();

    public abstract String fromPrivateKey(byte[] key);

    public abstract String fromPublicKey(byte[] key);

    /**
     * Only negative indexes are rejected; any int from 0 upward reaches getChild.
     */
    public String derivePublicAddress(int index) throws InvalidDerivedKeyException {
        if (index < 0 || index > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        String xpub = Currency.valueOf(getCurrency()).getXpubKey();
        if (xpub == null) {
            throw new IllegalArgumentException("No xpub-key for currency: " + getCurrency());
        }
        // Derivation uses only the extended public key, so no private key is needed to produce
        // deposit addresses.
        ExtendedKey xpubKey = ExtendedKey.parse(xpub);
        ExtendedKey childKey = xpubKey.getChild(index);
        byte[] pubKey = childKey.getMaster().getPublic();
        return fromPublicKey(pubKey);
    }

    /**
     * A derivation failure is wrapped in RuntimeException, and a mismatch raises
     * ApiSecurityException with ADDRESS_CHECK_FAILED. The test is exact String equality, so an
     * address differing only in letter case counts as a mismatch.
     */
    public final void checkDerivedAddress(int index, String address) {
        String expected;
        try {
            expected = derivePublicAddress(index);
        } catch (InvalidDerivedKeyException e) {
            throw new RuntimeException(e);
        }
        if (!expected.equals(address)) {
            throw new ApiSecurityException(ApiError.ADDRESS_CHECK_FAILED, null, "Invalid address: " + address);
        }
    }

    protected void checkPrivateKey(byte[] key) {
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("bad length of private key.");
        }
    }

    protected void checkCompressedPublicKey(byte[] key) {
        if (key == null || key.length != 33) {
            throw new IllegalArgumentException("bad length of compressed public key.");
        }
    }

    /**
     * Decodes the point on secp256k1, reads x and y as unsigned integers and requests each at 32
     * bytes. The result is the prefix byte 4 plus 32 plus 32, giving 65 bytes.
     */
    protected final byte[] compressedPublicKeyToUncompressedPublicKey(byte[] compKey) {
        ECPoint point = SPEC.getCurve().decodePoint(compKey);
        byte[] x = point.getXCoord().getEncoded();
        byte[] y = point.getYCoord().getEncoded();
        BigInteger xx = new BigInteger(1, x);
        BigInteger yy = new BigInteger(1, y);
        byte[] xCoordBytes = Secp256k1Util.bigIntegerToBytes(xx, 32);
        byte[] yCoordBytes = Secp256k1Util.bigIntegerToBytes(yy, 32);
        return ByteUtil.concat(UNCOMPRESSED_PREFIX, xCoordBytes, yCoordBytes);
    }

    static final byte[] UNCOMPRESSED_PREFIX = new byte[] { 4 };
    static final ECParameterSpec SPEC = ECNamedCurveTable.getParameterSpec("secp256k1");

}
