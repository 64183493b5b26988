package com.dallevex.crypto.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the exchange-rate service the API program asks for /v1/market/fex: GET
 * /query?function=CURRENCY_EXCHANGE_RATE&from_currency=USD&to_currency=EUR answers the rate in the
 * service's JSON form, from the rates it is started with, e.g. USD_EUR=0.92 USD_JPY=151.3. A pair
 * it was not given is answered without the rate section, as the service answers an unknown
 * currency. Port 8017 unless given as the first argument.
 */
public class FexStub {

	public static void main(String[] args) throws IOException {
		int first = args.length > 0 && !args[0].contains("=") ? 1 : 0;
		int port = first == 1 ? Integer.parseInt(args[0]) : 8017;
		Map<String, String> rates = new HashMap<>();
		for (int i = first; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			rates.put(kv[0], kv[1]);
		}
		serve(port, rates);
		System.out.println("exchange rates on port " + port + ": " + rates);
	}

	static HttpServer serve(int port, Map<String, String> rates) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/query", exchange -> {
			try (exchange) {
				Map<String, String> query = new HashMap<>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : (raw == null ? "" : raw).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				String from = query.get("from_currency");
				String to = query.get("to_currency");
				String rate = "CURRENCY_EXCHANGE_RATE".equals(query.get("function")) ? rates.get(from + "_" + to) : null;
				Object reply = rate == null ? Map.of("Error Message", "Invalid API call.")
						: Map.of("Realtime Currency Exchange Rate", Map.of("1. From_Currency Code", from,
								"3. To_Currency Code", to, "5. Exchange Rate", rate));
				NodeStub.respond(exchange, 200, reply);
			}
		});
		server.start();
		return server;
	}
}
