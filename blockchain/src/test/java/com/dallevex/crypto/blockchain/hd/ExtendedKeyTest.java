/*
 * Checks that ExtendedKey.parse and getChild reproduce a known derivation: the derived child must
 * match a published compressed public key in hex and the address that BtcAddressGenerator builds
 * from it.
 */
package com.dallevex.crypto.blockchain.hd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallevex.crypto.blockchain.hd.address.BtcAddressGenerator;
import com.dallevex.crypto.util.ByteUtil;

import org.junit.jupiter.api.Test;

public class ExtendedKeyTest {

	/**
	 * BIP-32 test vector 1: the xpub of m/0H/1/2H, public child 2 gives the key of m/0H/1/2H/2.
	 */
	@Test
	public void testDerivePublicChild() {
		ExtendedKey xpub = ExtendedKey.parse(
				"xpub6D4BDPcP2GT577Vvch3R8wDkScZWzQzMMUm3PWbmWvVJrZwQY4VUNgqFJPMM3No2dFDFGTsxxpG5uJh7n7epu4trkrX7x7DogT5Uv6fcLW5");
		// Index 2 is not negative, so it is a non-hardened index, and getChild can derive it from
		// the public key alone without throwing InvalidDerivedKeyException.
		byte[] pubKey = xpub.getChild(2).getMaster().getPublic();
		assertEquals("02e8445082a72f29b75ca48748a914df60622a609cacfce8ed0e35804560741d29", ByteUtil.toHexString(pubKey));
		assertEquals("1LjmJcdPnDHhNTUgrWyhLGnRDKxQjoxAgt", new BtcAddressGenerator().fromPublicKey(pubKey));
	}
}
