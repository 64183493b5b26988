/*
 * Joins byte arrays and converts between bytes and hex text. Encoding uses Bouncy Castle, while
 * decoding is done by hand.
 */
package com.dallevex.crypto.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Byte array helpers. Hex is lowercase and has no "0x" prefix.
 */
public class ByteUtil {

	/**
	 * Totals the lengths first so the result is allocated once, then copies each array in order;
	 * no arguments give an empty array.
	 */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	public static String toHexString(byte[] data) {
		return Hex.toHexString(data);
	}

	public static byte[] fromHexString(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string: odd length.");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Character.digit accepts either case, so "0A" and "0a" both give 10.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			}
			// For example, "f3" gives hi 15 and lo 3, so (15 << 4) | 3 = 243, stored as the byte
			// -13.
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
