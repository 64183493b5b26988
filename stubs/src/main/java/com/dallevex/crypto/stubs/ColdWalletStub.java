package com.dallevex.crypto.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the cold wallet that signs the HD hot wallet's withdrawals: POST /{BTC, LTC, BCH,
 * QTUM, USDT, ETH, ETC, ERC20} with the wallet's inputs and outputs answers {"tx": hex}, the raw
 * transaction in the stand-ins' own form, which the node stand-in accepts. It holds no keys, as
 * the node checks no signatures. Port 8016 unless given as the argument.
 */
public class ColdWalletStub {

	static final long USDT_PROPERTY = 31;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8016;
		serve(port);
		System.out.println("cold wallet on port " + port);
	}

	static HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				JsonNode body;
				try (InputStream in = exchange.getRequestBody()) {
					body = Codec.JSON.readTree(in);
				}
				String base = exchange.getRequestURI().getPath().substring(1);
				try {
					NodeStub.respond(exchange, 200, Map.of("tx", sign(base, body)));
				} catch (RuntimeException e) {
					NodeStub.respond(exchange, 400, Map.of("error", "PARAMETER_INVALID", "data", base, "message", String.valueOf(e.getMessage())));
				}
			}
		});
		server.start();
		return server;
	}

	static String sign(String base, JsonNode body) {
		switch (base) {
		case "BTC":
		case "BCH":
		case "LTC":
		case "QTUM":
		case "USDT":
			return bitcoin(base, body);
		case "ETH":
		case "ETC":
			return ethereum(body, body.get("output").get("address").asText(),
					wei(Codec.dec(body.get("output").get("amount")), 18), "0x");
		case "ERC20":
			JsonNode contract = body.get("contract");
			JsonNode output = body.get("output");
			String input = "0xa9059cbb" + Codec.pad64(new BigInteger(output.get("address").asText().substring(2), 16))
					+ Codec.pad64(wei(Codec.dec(output.get("amount")), contract.get("decimals").asInt()));
			return ethereum(body, contract.get("address").asText(), BigInteger.ZERO, input);
		default:
			throw new IllegalArgumentException("unsupported currency: " + base);
		}
	}

	/**
	 * Spends the given outputs; for USDT the one output becomes an Omni simple send of property 31
	 * with the dust output to the recipient, as an Omni wallet builds it.
	 */
	static String bitcoin(String base, JsonNode body) {
		List<Object> vin = new ArrayList<>();
		body.get("inputs").forEach(in -> vin.add(Map.of("txid", in.get("txId").asText(), "vout", in.get("outputIndex").asLong())));
		List<Object> vout = new ArrayList<>();
		for (JsonNode out : body.get("outputs")) {
			if (base.equals("USDT")) {
				vout.add(output(out.get("address").asText(), BitcoinChain.OMNI_DUST));
				vout.add(Map.of("value", BigDecimal.ZERO, "script", Codec.omniSend(USDT_PROPERTY, Codec.dec(out.get("amount")))));
				break;
			}
			vout.add(output(out.get("address").asText(), Codec.dec(out.get("amount"))));
		}
		JsonNode change = body.get("change");
		if (change != null && !change.isNull()) {
			vout.add(output(change.get("address").asText(), Codec.dec(change.get("amount"))));
		}
		return Codec.encodeTx(Map.of("vin", vin, "vout", vout));
	}

	static Map<String, Object> output(String address, BigDecimal amount) {
		return Map.of("value", amount.setScale(8, RoundingMode.DOWN), "script", Codec.p2pkh(address));
	}

	static String ethereum(JsonNode body, String to, BigInteger value, String input) {
		JsonNode in = body.get("input");
		Map<String, Object> tx = new LinkedHashMap<>();
		tx.put("from", in.get("address").asText().toLowerCase());
		tx.put("to", to.toLowerCase());
		tx.put("value", EthereumChain.q(value));
		tx.put("gas", EthereumChain.q(in.get("gasLimit").asLong()));
		tx.put("gasPrice", EthereumChain.q(wei(Codec.dec(in.get("gasPrice")), 18)));
		tx.put("nonce", EthereumChain.q(in.get("nonce").asLong()));
		tx.put("input", input);
		return "0x" + Codec.encodeTx(tx);
	}

	static BigInteger wei(BigDecimal amount, int decimals) {
		return amount.movePointRight(decimals).toBigInteger();
	}
}
