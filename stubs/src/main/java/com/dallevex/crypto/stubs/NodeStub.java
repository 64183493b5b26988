package com.dallevex.crypto.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the blockchain nodes the HD hot wallet calls: one in-memory chain per spec,
 * answering JSON-RPC on its ports (bitcoin-style for btc, bch, ltc, qtum, with the omni_* calls;
 * ethereum-style for eth, etc). Besides the node methods the wallet calls it has three admin
 * methods: stub_mine [n], stub_pay [address, amount, (propertyid | contract, decimals)] and
 * stub_reorg [depth].
 *
 * A spec is name:port[+port]:user:password:height=hash[,height=hash]; the chain starts at the
 * lowest height and the named blocks carry the given hashes. Without arguments the defaults of the
 * wallet's settings are served; the USDT port shares the BTC chain, as an Omni node is a bitcoin
 * node, and BCH and ETC need ports of their own.
 */
public class NodeStub {

	static final String[] DEFAULT_SPECS = {
			"btc:8332+8338:bitcoin:bitcoin:536720=0000000000000000001d7841a1941a0762c895691c6e9c1e270caf53de9b1d24,"
					+ "536860=0000000000000000001fca30f323105d7098c0ad6da48d949fab5ab3d2e36648",
			"bch:8342:bitcoin:bitcoin:543510=000000000000000000c1574076ec32c89550eac237cef98d4084b1556119cdb8",
			"ltc:9332:bitcoin:bitcoin:1474480=f18b8f5e94278138f796adcb510a3aa97f3f47d57666651b5379c7fda041e4d1",
			"qtum:3889:qtum:qtum:140000=4e6c61013a986366a39e36ba25a071d23bdff50257083756c2c05ace0743ee16",
			"eth:8545:::6245100=0x77b3c769881813ad5d5ea6aaa54b988e1496f972166630535c194601e574f573",
			"etc:8555:::6373477=0x9a88387c1281bd6b961efc482e12afd58fd15beb9ece31afaf98eda3c68578b5" };

	public static void main(String[] args) throws IOException {
		for (String spec : args.length > 0 ? args : DEFAULT_SPECS) {
			String[] p = spec.split(":", -1);
			Chain chain = chain(p[0], pins(p[4]));
			for (String port : p[1].split("\\+")) {
				serve(Integer.parseInt(port), p[2], p[3], chain);
				System.out.println("node " + p[0] + " on port " + port + ", tip " + chain.tip());
			}
		}
	}

	static Chain chain(String name, TreeMap<Long, String> pins) {
		if (name.equals("eth") || name.equals("etc")) {
			return new EthereumChain(name, pins);
		}
		return new BitcoinChain(name, pins);
	}

	static TreeMap<Long, String> pins(String s) {
		TreeMap<Long, String> pins = new TreeMap<>();
		for (String pin : s.split(",")) {
			String[] kv = pin.split("=");
			pins.put(Long.parseLong(kv[0]), kv[1]);
		}
		return pins;
	}

	/**
	 * Serves one chain on one port; user null or empty means no basic auth, as for geth.
	 */
	static HttpServer serve(int port, String user, String password, Chain chain) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String auth = user == null || user.isEmpty() ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server.createContext("/", exchange -> {
			try (exchange) {
				if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				JsonNode req;
				try (InputStream in = exchange.getRequestBody()) {
					req = Codec.JSON.readTree(in);
				}
				respond(exchange, 200, handle(chain, req));
			}
		});
		server.start();
		return server;
	}

	static Map<String, Object> handle(Chain chain, JsonNode req) {
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("jsonrpc", "2.0");
		resp.put("id", req.get("id"));
		JsonNode params = req.has("params") ? req.get("params") : JsonNodeFactory.instance.arrayNode();
		try {
			Object result;
			synchronized (chain) {
				result = chain.call(req.path("method").asText(), params);
			}
			resp.put("result", result);
			resp.put("error", null);
		} catch (RpcError e) {
			resp.put("result", null);
			resp.put("error", Map.of("code", e.code, "message", e.getMessage()));
		} catch (RuntimeException e) {
			resp.put("result", null);
			resp.put("error", Map.of("code", -32602, "message", "Invalid params: " + e.getMessage()));
		}
		return resp;
	}

	static void respond(HttpExchange exchange, int code, Object body) throws IOException {
		byte[] bytes = Codec.JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * One chain kept in memory. Calls come in one at a time (the server synchronizes on the chain).
	 */
	abstract static class Chain {

		final TreeMap<Long, String> pins;
		final long base;
		long salt = 0;

		Chain(String name, TreeMap<Long, String> pins) {
			this.pins = pins;
			this.base = pins.firstKey();
		}

		/**
		 * Mines the blocks from the lowest pinned height to the highest.
		 */
		void init() {
			for (long h = base; h <= pins.lastKey(); h++) {
				mine();
			}
		}

		abstract long tip();

		abstract Object mine();

		abstract void dropTip();

		abstract Object call(String method, JsonNode params);

		/**
		 * stub_reorg: the top blocks and their transactions go away, and a longer branch of new
		 * blocks takes their place (mined from what the mempool then holds).
		 */
		List<Object> reorg(int depth) {
			if (depth < 1 || tip() - depth < pins.lastKey()) {
				throw new RpcError(-8, "Cannot reorganize the pinned blocks");
			}
			for (int i = 0; i < depth; i++) {
				dropTip();
			}
			return mine(depth + 1);
		}

		List<Object> mine(int n) {
			List<Object> hashes = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				hashes.add(mine());
			}
			return hashes;
		}

		String pinned(long height) {
			return pins.get(height);
		}
	}

	static class RpcError extends RuntimeException {

		final long code;

		RpcError(long code, String message) {
			super(message);
			this.code = code;
		}
	}
}
