package com.dallevex.crypto.stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.bouncycastle.crypto.digests.KeccakDigest;

/**
 * Part of the stand-ins for the blockchain nodes and the cold wallet: the hashes, Base58 addresses
 * and the stand-ins' own raw transaction form (the hex of a JSON document, which the cold wallet
 * writes and the node decodes).
 */
final class Codec {

	// amounts keep every digit: decimals are read as BigDecimal and written without exponent
	static final ObjectMapper JSON = new ObjectMapper().enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

	/**
	 * An amount sent as a JSON number or string.
	 */
	static BigDecimal dec(JsonNode n) {
		return n.isNumber() ? n.decimalValue() : new BigDecimal(n.asText());
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}

	static byte[] unhex(String s) {
		if (s.startsWith("0x")) {
			s = s.substring(2);
		}
		if (s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) {
			throw new IllegalArgumentException("not hex");
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	static byte[] sha256d(byte[] b) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(md.digest(b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// raw transactions ////////////////////////////////////////////////////////

	static String encodeTx(Object tx) {
		try {
			return hex(JSON.writeValueAsBytes(tx));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonNode decodeTx(String hex) {
		try {
			return JSON.readTree(unhex(hex));
		} catch (Exception e) {
			throw new IllegalArgumentException("TX decode failed");
		}
	}

	// Base58Check addresses and pay-to-pubkey-hash scripts ////////////////////

	static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

	static String base58Check(int version, byte[] hash160) {
		byte[] data = new byte[21 + 4];
		data[0] = (byte) version;
		System.arraycopy(hash160, 0, data, 1, 20);
		System.arraycopy(sha256d(Arrays.copyOf(data, 21)), 0, data, 21, 4);
		StringBuilder sb = new StringBuilder();
		BigInteger n = new BigInteger(1, data);
		while (n.signum() > 0) {
			BigInteger[] qr = n.divideAndRemainder(BigInteger.valueOf(58));
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			n = qr[0];
		}
		for (int i = 0; i < data.length && data[i] == 0; i++) {
			sb.append('1');
		}
		return sb.reverse().toString();
	}

	/**
	 * The 20-byte hash of a Base58Check address; throws on a bad checksum.
	 */
	static byte[] hash160(String address) {
		BigInteger n = BigInteger.ZERO;
		for (char c : address.toCharArray()) {
			int d = ALPHABET.indexOf(c);
			if (d < 0) {
				throw new IllegalArgumentException("Invalid address: " + address);
			}
			n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
		}
		byte[] b = n.toByteArray();
		byte[] data = new byte[25];
		int len = Math.min(b.length, 25);
		System.arraycopy(b, b.length - len, data, 25 - len, len);
		byte[] check = sha256d(Arrays.copyOf(data, 21));
		if (!Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(data, 21, 25))) {
			throw new IllegalArgumentException("Invalid address: " + address);
		}
		return Arrays.copyOfRange(data, 1, 21);
	}

	static String p2pkh(String address) {
		return "76a914" + hex(hash160(address)) + "88ac";
	}

	/**
	 * OP_RETURN of an Omni class C simple send: "omni", version 0, type 0, property, amount in
	 * units of 1e-8.
	 */
	static String omniSend(long property, BigDecimal amount) {
		return String.format("6a146f6d6e6900000000%08x%016x", property, amount.movePointRight(8).longValue());
	}

	static String pad64(BigInteger n) {
		String s = n.toString(16);
		return "0".repeat(64 - s.length()) + s;
	}

	// Keccak-256 (the Ethereum hash; the JDK's SHA3-256 pads differently)
	static byte[] keccak256(byte[] in) {
		KeccakDigest digest = new KeccakDigest(256);
		digest.update(in, 0, in.length);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	private Codec() {
	}
}
