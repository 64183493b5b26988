package com.dallevex.crypto.util;

/**
 * Byte array helpers. Hex is lowercase and has no "0x" prefix.
 */
public class ByteUtil {

	static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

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
		char[] cs = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			cs[i * 2] = HEX_CHARS[(data[i] >> 4) & 0x0f];
			cs[i * 2 + 1] = HEX_CHARS[data[i] & 0x0f];
		}
		return new String(cs);
	}

	public static byte[] fromHexString(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string: odd length.");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			}
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
