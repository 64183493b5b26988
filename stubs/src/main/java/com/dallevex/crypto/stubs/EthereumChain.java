/*
 * Keeps the chain as a list of blocks plus a mempool, and rebuilds balances, nonces and token
 * holdings by replaying every transaction from the faucet's premine up to a block, so no state is
 * stored. send decodes a transaction, checks it against the pending state and queues it. mine
 * replays the mempool in nonce order into a new block, and dropTip removes the last block and
 * forgets its transactions.
 */
package com.dallevex.crypto.stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for an ethereum-style node (ETH, ETC, and ERC20 tokens on them) as the HD hot wallet
 * calls it. A raw transaction is the stand-ins' own form, the hex of {from, to, value, gas,
 * gasPrice, nonce, input}; its hash is keccak-256 of those bytes, as the wallet computes it. Every
 * contract that is sent transfer(address,uint256) acts as a token whose issuer is the faucet; the
 * faucet holds a premine of ether from the first block and pays stub_pay.
 */
class EthereumChain extends NodeStub.Chain {

	static final BigInteger PREMINE = BigInteger.TEN.pow(24);
	static final BigInteger GAS_PRICE = BigInteger.valueOf(20_000_000_000L);
	static final Pattern ADDRESS = Pattern.compile("^0x[0-9a-f]{40}$");
	static final Pattern TRANSFER = Pattern.compile("^0xa9059cbb0{24}([0-9a-f]{40})([0-9a-f]{64})$");
	static final Pattern BALANCE_OF = Pattern.compile("^0x70a082310{24}([0-9a-f]{40})$");
	static final String TRANSFER_TOPIC = "0x" + Codec.hex(Codec.keccak256(Codec.utf8("Transfer(address,address,uint256)")));

	final String faucet;
	final List<Block> blocks = new ArrayList<>();
	final List<Tx> mempool = new ArrayList<>();
	final Map<String, Tx> txs = new HashMap<>();

	EthereumChain(String name, TreeMap<Long, String> pins) {
		super(name, pins);
		byte[] hash = Codec.keccak256(Codec.utf8("stub faucet " + name));
		this.faucet = "0x" + Codec.hex(Arrays.copyOfRange(hash, 12, 32));
		init();
	}

	static class Tx {
		String hash;
		String raw;
		String from;
		String to;
		String input;
		BigInteger value;
		BigInteger gasPrice;
		long gas;
		long nonce;
		Block block;
		int index;
		// receipt status, set when applied:
		boolean ok;
	}

	static class Block {
		String hash;
		String parent;
		long number;
		long time;
		List<Tx> txs;
	}

	static class State {
		final Map<String, BigInteger> balance = new HashMap<>();
		final Map<String, Long> nonce = new HashMap<>();
		final Map<String, BigInteger> token = new HashMap<>();
	}

	@Override
	long tip() {
		return base + blocks.size() - 1;
	}

	@Override
	Object call(String method, JsonNode p) {
		switch (method) {
		case "eth_blockNumber":
			return q(tip());
		case "eth_getBlockByNumber":
			long number = height(p.get(0));
			// The second parameter, the full-transactions flag, is ignored and full objects are
			// always returned, whereas a real node gives only hashes when it is false; the block
			// carries only number, hash and transactions.
			return number >= base && number <= tip() ? blockJson(blocks.get((int) (number - base))) : null;
		case "eth_getBlockByHash":
			return blocks.stream().filter(b -> b.hash.equals(p.get(0).asText().toLowerCase())).findFirst()
					.map(b -> blockJson(b)).orElse(null);
		case "eth_getTransactionByHash":
			Tx tx = txs.get(p.get(0).asText().toLowerCase());
			return tx == null ? null : txJson(tx);
		case "eth_getTransactionReceipt":
			Tx mined = txs.get(p.get(0).asText().toLowerCase());
			return mined == null || mined.block == null ? null : receiptJson(mined);
		case "eth_sendRawTransaction":
			return send(p.get(0).asText());
		case "eth_getTransactionCount":
			return q(state(height(p.get(1))).nonce.getOrDefault(p.get(0).asText().toLowerCase(), 0L));
		case "eth_getBalance":
			return q(state(height(p.get(1))).balance.getOrDefault(p.get(0).asText().toLowerCase(), BigInteger.ZERO));
		case "eth_call":
			// Only balanceOf calls are answered, whereas a real node executes any call against the
			// contract's code.
			Matcher m = BALANCE_OF.matcher(p.get(0).path("data").asText().toLowerCase());
			if (!m.matches()) {
				throw new NodeStub.RpcError(-32000, "execution reverted");
			}
			String key = p.get(0).path("to").asText().toLowerCase() + "#0x" + m.group(1);
			return "0x" + Codec.pad64(state(height(p.get(1))).token.getOrDefault(key, BigInteger.ZERO));
		case "stub_mine":
			return mine(p.path(0).asInt(1));
		case "stub_pay":
			return pay(p);
		case "stub_reorg":
			return reorg(p.path(0).asInt(1));
		default:
			throw new NodeStub.RpcError(-32601, "the method " + method + " does not exist/is not available");
		}
	}

	// chain state /////////////////////////////////////////////////////////////

	long height(JsonNode tag) {
		String t = tag.asText();
		// Any tag other than hex or earliest, including pending, reads the tip, whereas a real
		// node answers pending from the pending state.
		return t.startsWith("0x") ? Long.parseLong(t.substring(2), 16) : t.equals("earliest") ? base : tip();
	}

	/**
	 * The state after block {@code number}: the faucet's premine plus every transaction up to it.
	 */
	State state(long number) {
		if (number < base - 1 || number > tip()) {
			throw new NodeStub.RpcError(-32000, "header not found");
		}
		State s = new State();
		s.balance.put(faucet, PREMINE);
		blocks.stream().filter(b -> b.number <= number).forEach(b -> b.txs.forEach(tx -> apply(s, tx)));
		return s;
	}

	State pending() {
		State s = state(tip());
		mempool.forEach(tx -> apply(s, tx));
		return s;
	}

	/**
	 * Charges gas (limit times price, paid to the faucet as miner), moves the value and, for a
	 * transfer call, the tokens. Throws, leaving the state as it was, on a wrong nonce or too
	 * little ether; a token transfer without the tokens is mined with status 0.
	 */
	void apply(State s, Tx tx) {
		long nonce = s.nonce.getOrDefault(tx.from, 0L);
		if (tx.nonce != nonce) {
			throw new NodeStub.RpcError(-32000, tx.nonce < nonce ? "nonce too low" : "nonce too high");
		}
		// Gas is charged on the whole limit, whereas a real node charges only the gas used and
		// refunds the rest; the receipt's gasUsed likewise reports the limit.
		BigInteger fee = tx.gasPrice.multiply(BigInteger.valueOf(tx.gas));
		if (s.balance.getOrDefault(tx.from, BigInteger.ZERO).compareTo(fee.add(tx.value)) < 0) {
			throw new NodeStub.RpcError(-32000, "insufficient funds for gas * price + value");
		}
		s.nonce.put(tx.from, nonce + 1);
		s.balance.merge(tx.from, fee.add(tx.value).negate(), BigInteger::add);
		s.balance.merge(tx.to, tx.value, BigInteger::add);
		s.balance.merge(faucet, fee, BigInteger::add);
		tx.ok = true;
		Matcher m = TRANSFER.matcher(tx.input);
		if (m.matches()) {
			BigInteger amount = new BigInteger(m.group(2), 16);
			String from = tx.to + "#" + tx.from;
			BigInteger held = s.token.getOrDefault(from, BigInteger.ZERO);
			tx.ok = tx.from.equals(faucet) || held.compareTo(amount) >= 0;
			if (tx.ok) {
				if (!tx.from.equals(faucet)) {
					s.token.put(from, held.subtract(amount));
				}
				s.token.merge(tx.to + "#0x" + m.group(1), amount, BigInteger::add);
			}
		}
	}

	@Override
	Object mine() {
		long number = blocks.isEmpty() ? base : tip() + 1;
		State s = state(number - 1);
		List<Tx> included = new ArrayList<>();
		// a sender's transactions go in nonce order; stale ones are dropped, later ones wait
		for (boolean progress = true; progress;) {
			progress = false;
			for (Iterator<Tx> it = mempool.iterator(); it.hasNext();) {
				Tx tx = it.next();
				try {
					apply(s, tx);
					included.add(tx);
					it.remove();
					progress = true;
				} catch (NodeStub.RpcError e) {
					if (tx.nonce < s.nonce.getOrDefault(tx.from, 0L)) {
						it.remove();
						txs.remove(tx.hash);
					}
				}
			}
		}
		Block b = new Block();
		b.number = number;
		b.parent = blocks.isEmpty() ? "0x" + "0".repeat(64) : blocks.get(blocks.size() - 1).hash;
		b.time = blocks.isEmpty() ? System.currentTimeMillis() / 1000 : Math.max(blocks.get(blocks.size() - 1).time + 1, System.currentTimeMillis() / 1000);
		b.txs = included;
		String header = b.parent + number + b.time + salt++ + included.stream().map(tx -> tx.hash).collect(Collectors.joining());
		b.hash = pinned(number) != null ? pinned(number) : "0x" + Codec.hex(Codec.keccak256(Codec.utf8(header)));
		for (int i = 0; i < included.size(); i++) {
			included.get(i).block = b;
			included.get(i).index = i;
		}
		blocks.add(b);
		return b.hash;
	}

	@Override
	void dropTip() {
		blocks.remove(blocks.size() - 1).txs.forEach(tx -> txs.remove(tx.hash));
	}

	// transactions ////////////////////////////////////////////////////////////

	String send(String hex) {
		Tx tx = new Tx();
		try {
			JsonNode doc = Codec.decodeTx(hex);
			tx.from = doc.get("from").asText().toLowerCase();
			tx.to = doc.get("to").asText().toLowerCase();
			tx.value = quantity(doc.get("value"));
			tx.gas = quantity(doc.get("gas")).longValueExact();
			tx.gasPrice = quantity(doc.get("gasPrice"));
			tx.nonce = quantity(doc.get("nonce")).longValueExact();
			tx.input = doc.path("input").asText("0x").toLowerCase();
			if (!ADDRESS.matcher(tx.from).matches() || !ADDRESS.matcher(tx.to).matches() || tx.value.signum() < 0) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			throw new NodeStub.RpcError(-32000, "rlp: invalid transaction");
		}
		tx.raw = hex.startsWith("0x") ? hex.substring(2) : hex;
		tx.hash = "0x" + Codec.hex(Codec.keccak256(Codec.unhex(tx.raw)));
		if (txs.containsKey(tx.hash)) {
			throw new NodeStub.RpcError(-32000, "already known");
		}
		apply(pending(), tx);
		mempool.add(tx);
		txs.put(tx.hash, tx);
		return tx.hash;
	}

	static BigInteger quantity(JsonNode n) {
		return new BigInteger(n.asText().substring(2), 16);
	}

	/**
	 * stub_pay [address, amount in ether] or [address, amount, contract, decimals] for a token;
	 * the faucet sends it at 20 gwei.
	 */
	String pay(JsonNode p) {
		String to = p.get(0).asText().toLowerCase();
		BigDecimal amount = Codec.dec(p.get(1));
		Map<String, Object> tx = new LinkedHashMap<>();
		tx.put("from", faucet);
		if (p.has(2)) {
			tx.put("to", p.get(2).asText().toLowerCase());
			tx.put("value", "0x0");
			tx.put("gas", q(98_000));
			tx.put("input", "0xa9059cbb" + Codec.pad64(new BigInteger(to.substring(2), 16))
					+ Codec.pad64(amount.movePointRight(p.path(3).asInt(18)).toBigInteger()));
		} else {
			tx.put("to", to);
			tx.put("value", q(amount.movePointRight(18).toBigInteger()));
			tx.put("gas", q(21_000));
			tx.put("input", "0x");
		}
		tx.put("gasPrice", q(GAS_PRICE));
		tx.put("nonce", q(pending().nonce.getOrDefault(faucet, 0L)));
		return send("0x" + Codec.encodeTx(tx));
	}

	// JSON as the node answers ////////////////////////////////////////////////

	static String q(long n) {
		return "0x" + Long.toHexString(n);
	}

	static String q(BigInteger n) {
		return "0x" + n.toString(16);
	}

	Map<String, Object> txJson(Tx tx) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("from", tx.from);
		m.put("gas", q(tx.gas));
		m.put("gasPrice", q(tx.gasPrice));
		m.put("hash", tx.hash);
		m.put("input", tx.input);
		m.put("to", tx.to);
		m.put("value", q(tx.value));
		return m;
	}

	Map<String, Object> receiptJson(Tx tx) {
		List<Object> logs = new ArrayList<>();
		Matcher m = TRANSFER.matcher(tx.input);
		if (tx.ok && m.matches()) {
			Map<String, Object> log = new LinkedHashMap<>();
			log.put("address", tx.to);
			log.put("topics", List.of(TRANSFER_TOPIC, "0x" + "0".repeat(24) + tx.from.substring(2), "0x" + "0".repeat(24) + m.group(1)));
			log.put("data", "0x" + m.group(2));
			log.put("blockNumber", q(tx.block.number));
			log.put("transactionHash", tx.hash);
			log.put("transactionIndex", q(tx.index));
			log.put("blockHash", tx.block.hash);
			log.put("logIndex", "0x0");
			log.put("removed", false);
			logs.add(log);
		}
		long cumulative = tx.block.txs.stream().limit(tx.index + 1).mapToLong(t -> t.gas).sum();
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("transactionHash", tx.hash);
		r.put("transactionIndex", q(tx.index));
		r.put("blockHash", tx.block.hash);
		r.put("blockNumber", q(tx.block.number));
		r.put("from", tx.from);
		r.put("to", tx.to);
		r.put("cumulativeGasUsed", q(cumulative));
		r.put("gasUsed", q(tx.gas));
		r.put("contractAddress", null);
		r.put("logs", logs);
		// The bloom is always zero even when a Transfer log is emitted, unlike a real node's.
		r.put("logsBloom", "0x" + "0".repeat(512));
		r.put("status", tx.ok ? "0x1" : "0x0");
		return r;
	}

	Map<String, Object> blockJson(Block b) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("number", q(b.number));
		m.put("hash", b.hash);
		m.put("transactions", b.txs.stream().map(tx -> txJson(tx)).collect(Collectors.toList()));
		return m;
	}
}
