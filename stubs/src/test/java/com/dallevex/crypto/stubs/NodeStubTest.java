package com.dallevex.crypto.stubs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

/**
 * A payment told to the node stand-in shows in the next mined block, read the way the hot wallet
 * reads blocks.
 */
class NodeStubTest {

	@Test
	void bitcoinPaymentIsMinedIntoNextBlock() throws Exception {
		HttpServer server = NodeStub.serve(0, "bitcoin", "bitcoin", NodeStub.chain("btc", NodeStub.pins("536860=00aa")));
		String to = "1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa";
		rpc(server, "stub_pay", to, "1.5");
		rpc(server, "stub_mine");
		String hash = rpc(server, "getblockhash", rpc(server, "getblockcount").asLong()).asText();
		JsonNode block = rpc(server, "getblock", hash, 2);
		server.stop(0);
		assertTrue(StreamSupport.stream(block.get("tx").spliterator(), false).flatMap(tx -> StreamSupport.stream(tx.get("vout").spliterator(), false))
				.anyMatch(out -> out.get("scriptPubKey").get("addresses").path(0).asText().equals(to) && out.get("value").decimalValue().doubleValue() == 1.5));
	}

	@Test
	void ethereumPaymentIsMinedIntoNextBlock() throws Exception {
		HttpServer server = NodeStub.serve(0, null, null, NodeStub.chain("eth", NodeStub.pins("6245100=0x77b3")));
		String to = "0x00000000000000000000000000000000000000e1";
		rpc(server, "stub_pay", to, "2");
		rpc(server, "stub_mine");
		JsonNode block = rpc(server, "eth_getBlockByNumber", rpc(server, "eth_blockNumber").asText(), true);
		server.stop(0);
		assertTrue(StreamSupport.stream(block.get("transactions").spliterator(), false)
				.anyMatch(tx -> tx.get("to").asText().equals(to) && tx.get("value").asText().equals("0x1bc16d674ec80000")));
	}

	static JsonNode rpc(HttpServer server, String method, Object... params) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bitcoin:bitcoin".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofByteArray(Codec.JSON.writeValueAsBytes(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", List.of(params)))))
				.build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		return Codec.JSON.readTree(response.body()).get("result");
	}
}
