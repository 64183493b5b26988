/*
 * Converts bytes to Base58 and back by treating the data as one unsigned big number written in
 * base 58. Leading zero bytes, which the number alone would lose, are added or restored as one '1'
 * each. decodeChecked also splits off and checks a 4-byte double SHA-256 checksum.
 */
package com.dallevex.crypto.util;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Base58 as used by Bitcoin addresses: each leading zero byte is written as '1'.
 */
public class Base58Util {

	static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	static final BigInteger BASE = BigInteger.valueOf(58);

	public static String encode(byte[] input) {
		StringBuilder sb = new StringBuilder();
		BigInteger n = new BigInteger(1, input);
		// Digits come out least significant first, so the builder is reversed at the end.
		while (n.signum() > 0) {
			BigInteger[] qr = n.divideAndRemainder(BASE);
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			n = qr[0];
		}
		// For example, bytes {0, 0, 1} give the digit '2' and then two '1's, which reverse to
		// "112".
		for (int i = 0; i < input.length && input[i] == 0; i++) {
			sb.append(ALPHABET.charAt(0));
		}
		return sb.reverse().toString();
	}

	static byte[] decode(String input) {
		BigInteger n = BigInteger.ZERO;
		for (int i = 0; i < input.length(); i++) {
			int digit = ALPHABET.indexOf(input.charAt(i));
			if (digit < 0) {
				throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Invalid base58 string: " + input);
			}
			n = n.multiply(BASE).add(BigInteger.valueOf(digit));
		}
		// toByteArray uses two's complement, so a value whose top bit is set gets an extra leading
		// 0 byte.
		byte[] bytes = n.toByteArray();
		// drop the sign byte BigInteger may add:
		if (bytes.length > 1 && bytes[0] == 0) {
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		// Zero gives {0} from toByteArray, which the step above keeps because its length is 1.
		// Emptying it lets the leading '1's alone give the zero bytes, so "11" decodes to two zero
		// bytes.
		if (n.signum() == 0) {
			bytes = new byte[0];
		}
		int zeros = 0;
		while (zeros < input.length() && input.charAt(zeros) == ALPHABET.charAt(0)) {
			zeros++;
		}
		return ByteUtil.concat(new byte[zeros], bytes);
	}

	/**
	 * Decodes and checks the trailing 4-byte double-SHA256 checksum, which is removed from the
	 * result.
	 */
	public static byte[] decodeChecked(String input) {
		byte[] data = decode(input);
		// Fewer than 4 bytes cannot hold a checksum.
		if (data.length < 4) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Invalid base58 string: " + input);
		}
		byte[] payload = Arrays.copyOfRange(data, 0, data.length - 4);
		// The expected checksum is the first 4 bytes of SHA-256 applied twice to the payload.
		byte[] checksum = HashUtil.sha256AsBytes(HashUtil.sha256AsBytes(payload));
		if (!Arrays.equals(Arrays.copyOfRange(checksum, 0, 4), Arrays.copyOfRange(data, data.length - 4, data.length))) {
			throw new ApiException(ApiError.ADDRESS_INVALID, "address", "Invalid checksum: " + input);
		}
		return payload;
	}
}
