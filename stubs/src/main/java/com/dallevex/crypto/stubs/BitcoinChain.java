/*
 * Keeps blocks, mempool and a transaction index in memory and replays every block to answer each
 * balance query; unlike a real node it checks no signatures or proof of work, and it lets coinbase
 * outputs be spent at once, where Bitcoin needs 100 confirmations.
 */
package com.dallevex.crypto.stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for a bitcoin-style node (BTC, BCH, LTC, QTUM, and the Omni calls for USDT) as the HD
 * hot wallet calls it. Transactions are the stand-ins' raw form: {vin:[{txid,vout}],
 * vout:[{value,script}]}; scripts are real pay-to-pubkey-hash, Omni simple-send (OP_RETURN) and
 * Qtum OP_CALL scripts, so the node finds addresses and payments in them. A faucet address holds a
 * premine from the first block and earns every coinbase; stub_pay spends from it.
 */
class BitcoinChain extends NodeStub.Chain {

	static final BigDecimal PREMINE = new BigDecimal("1000000");
	static final BigDecimal FEE = new BigDecimal("0.0001");
	static final BigDecimal OMNI_DUST = new BigDecimal("0.00000546");
	static final Pattern P2PKH = Pattern.compile("^76a914([0-9a-f]{40})88ac$");
	static final Pattern OMNI_SEND = Pattern.compile("^6a146f6d6e6900000000([0-9a-f]{8})([0-9a-f]{16})$");
	static final Pattern CALL = Pattern.compile("^[0-9a-f]+a9059cbb[0-9a-f]{128}14[0-9a-f]{40}c2$");

	final int version;
	final BigDecimal subsidy;
	final long halving;
	final String faucet;
	final List<Block> blocks = new ArrayList<>();
	final List<Tx> mempool = new ArrayList<>();
	final Map<String, Tx> txs = new HashMap<>();

	BitcoinChain(String name, TreeMap<Long, String> pins) {
		super(name, pins);
		this.version = name.equals("ltc") ? 0x30 : name.equals("qtum") ? 0x3a : 0;
		this.subsidy = new BigDecimal(name.equals("qtum") ? 4 : 50);
		this.halving = name.equals("ltc") ? 840_000 : name.equals("qtum") ? 985_500 : 210_000;
		this.faucet = Codec.base58Check(version, Codec.sha256d(Codec.utf8("stub faucet " + name)));
		init();
	}

	static class Out {
		final BigDecimal value;
		final String script;

		Out(BigDecimal value, String script) {
			this.value = value;
			this.script = script;
		}
	}

	static class Tx {
		String txid;
		String raw;
		String coinbase;
		List<String> prevouts = new ArrayList<>();
		List<Out> vout = new ArrayList<>();
		Block block;
		// set when applied: the Omni simple send it carries, if any
		String omniSender;
		String omniReference;
		Boolean omniValid;
	}

	static class Block {
		String hash;
		long height;
		long time;
		List<Tx> txs;
	}

	static class State {
		final Map<String, Out> utxo = new LinkedHashMap<>();
		final Map<String, BigDecimal> omni = new HashMap<>();
	}

	@Override
	long tip() {
		return base + blocks.size() - 1;
	}

	@Override
	Object call(String method, JsonNode p) {
		switch (method) {
		case "getblockcount":
			return tip();
		case "getblockhash":
			return block(p.get(0).asLong()).hash;
		case "getblock":
			JsonNode verbosity = p.path(1);
			// Any verbosity below 2, including 0, gives JSON with txids only; a real node answers
			// verbosity 0 with the serialized block as hex.
			return blockJson(blockByHash(p.get(0).asText()), verbosity.isInt() && verbosity.asInt() >= 2);
		case "gettxout":
			// Only mined blocks are read and any third argument is ignored, while bitcoind's
			// gettxout by default also applies the mempool; the answer also lacks the bestblock,
			// confirmations and coinbase fields that bitcoind returns.
			Out out = state().utxo.get(p.get(0).asText() + ":" + p.get(1).asLong());
			return out == null ? null : Map.of("value", out.value, "scriptPubKey", scriptJson(out.script));
		case "sendrawtransaction":
			return send(p.get(0).asText());
		case "getrawtransaction":
			Tx raw = txs.get(p.get(0).asText());
			if (raw == null) {
				throw new NodeStub.RpcError(-5, "No such mempool or blockchain transaction");
			}
			return p.path(1).asBoolean() ? txJson(raw) : raw.raw;
		case "decoderawtransaction":
			return txJson(decode(p.get(0).asText()));
		case "omni_listblocktransactions":
			return block(p.get(0).asLong()).txs.stream().filter(t -> t.omniSender != null).map(t -> t.txid)
					.collect(Collectors.toList());
		case "omni_gettransaction":
			return omniJson(txs.get(p.get(0).asText()));
		case "omni_getbalance":
			BigDecimal balance = state().omni.getOrDefault(p.get(0).asText() + "#" + p.get(1).asLong(), BigDecimal.ZERO);
			// reserved is always zero here, while Omni Core reports the amount held by open
			// offers.
			return Map.of("balance", coins(balance).toPlainString(), "reserved", "0.00000000");
		case "stub_mine":
			return mine(p.path(0).asInt(1));
		case "stub_pay":
			return pay(p);
		case "stub_reorg":
			return reorg(p.path(0).asInt(1));
		default:
			throw new NodeStub.RpcError(-32601, "Method not found");
		}
	}

	// chain state /////////////////////////////////////////////////////////////

	Block block(long height) {
		if (height < base || height > tip()) {
			throw new NodeStub.RpcError(-8, "Block height out of range");
		}
		return blocks.get((int) (height - base));
	}

	Block blockByHash(String hash) {
		return blocks.stream().filter(b -> b.hash.equals(hash)).findFirst()
				.orElseThrow(() -> new NodeStub.RpcError(-5, "Block not found"));
	}

	State state() {
		State s = new State();
		blocks.forEach(b -> b.txs.forEach(tx -> apply(s, tx)));
		return s;
	}

	State pending() {
		State s = state();
		mempool.forEach(tx -> apply(s, tx));
		return s;
	}

	/**
	 * Spends the inputs and adds the outputs; returns the fee. Throws, leaving the state as it
	 * was, if an input is missing or spent, or the outputs exceed the inputs.
	 */
	BigDecimal apply(State s, Tx tx) {
		BigDecimal in = BigDecimal.ZERO;
		BigDecimal out = tx.vout.stream().map(o -> o.value).reduce(BigDecimal.ZERO, BigDecimal::add);
		if (tx.coinbase == null) {
			if (tx.prevouts.isEmpty() || tx.prevouts.stream().distinct().count() < tx.prevouts.size()) {
				throw new NodeStub.RpcError(-26, "bad-txns-inputs-duplicate");
			}
			for (String prevout : tx.prevouts) {
				Out o = s.utxo.get(prevout);
				if (o == null) {
					throw new NodeStub.RpcError(-25, "bad-txns-inputs-missingorspent");
				}
				in = in.add(o.value);
			}
			if (in.compareTo(out) < 0) {
				throw new NodeStub.RpcError(-26, "bad-txns-in-belowout");
			}
			String sender = address(s.utxo.get(tx.prevouts.get(0)).script);
			tx.prevouts.forEach(s.utxo::remove);
			applyOmni(s, tx, sender);
		}
		for (int n = 0; n < tx.vout.size(); n++) {
			s.utxo.put(tx.txid + ":" + n, tx.vout.get(n));
		}
		return tx.coinbase == null ? in.subtract(out) : BigDecimal.ZERO;
	}

	/**
	 * An Omni simple send goes from the first input's address to the last output address other
	 * than the sender; it is valid if the sender holds the amount (the faucet issues every
	 * property).
	 */
	void applyOmni(State s, Tx tx, String sender) {
		for (Out o : tx.vout) {
			Matcher m = OMNI_SEND.matcher(o.script);
			if (!m.matches()) {
				continue;
			}
			if (sender == null) {
				return;
			}
			String reference = null;
			String last = null;
			for (Out r : tx.vout) {
				String a = address(r.script);
				if (a != null) {
					last = a;
					reference = a.equals(sender) ? reference : a;
				}
			}
			reference = reference != null ? reference : last;
			String key = "#" + Long.parseLong(m.group(1), 16);
			BigDecimal amount = omniAmount(m.group(2));
			BigDecimal balance = s.omni.getOrDefault(sender + key, BigDecimal.ZERO);
			tx.omniSender = sender;
			tx.omniReference = reference;
			tx.omniValid = reference != null && amount.signum() > 0 && (sender.equals(faucet) || balance.compareTo(amount) >= 0);
			if (tx.omniValid) {
				if (!sender.equals(faucet)) {
					s.omni.put(sender + key, balance.subtract(amount));
				}
				s.omni.merge(reference + key, amount, BigDecimal::add);
			}
		}
	}

	@Override
	Object mine() {
		long height = blocks.isEmpty() ? base : tip() + 1;
		State s = state();
		List<Tx> included = new ArrayList<>();
		BigDecimal fees = BigDecimal.ZERO;
		for (Tx tx : mempool) {
			try {
				fees = fees.add(apply(s, tx));
				included.add(tx);
			} catch (NodeStub.RpcError e) {
				// conflicts with the chain after a reorganisation: evicted
				txs.remove(tx.txid);
			}
		}
		mempool.clear();
		// the block subsidy, from which the wallet tells the fees of a block:
		BigDecimal reward = subsidy.divide(BigDecimal.valueOf(2).pow((int) (height / halving))).add(fees)
				.add(blocks.isEmpty() ? PREMINE : BigDecimal.ZERO);
		Tx coinbase = decode(Codec.encodeTx(Map.of("vin", List.of(Map.of("coinbase", Long.toHexString(height) + Long.toHexString(salt++))),
				"vout", List.of(Map.of("value", reward, "script", Codec.p2pkh(faucet))))));
		included.add(0, coinbase);
		Block b = new Block();
		b.height = height;
		b.time = blocks.isEmpty() ? System.currentTimeMillis() / 1000 : Math.max(blocks.get(blocks.size() - 1).time + 1, System.currentTimeMillis() / 1000);
		b.txs = included;
		String prev = blocks.isEmpty() ? "" : blocks.get(blocks.size() - 1).hash;
		String header = prev + height + b.time + salt++ + included.stream().map(t -> t.txid).collect(Collectors.joining());
		b.hash = pinned(height) != null ? pinned(height) : Codec.hex(Codec.reverse(Codec.sha256d(Codec.utf8(header))));
		included.forEach(tx -> {
			tx.block = b;
			txs.put(tx.txid, tx);
		});
		blocks.add(b);
		return b.hash;
	}

	@Override
	void dropTip() {
		blocks.remove(blocks.size() - 1).txs.forEach(tx -> txs.remove(tx.txid));
	}

	// transactions ////////////////////////////////////////////////////////////

	Tx decode(String hex) {
		Tx tx = new Tx();
		try {
			JsonNode doc = Codec.decodeTx(hex);
			for (JsonNode in : doc.get("vin")) {
				if (in.has("coinbase")) {
					tx.coinbase = in.get("coinbase").asText();
				} else {
					tx.prevouts.add(in.get("txid").asText() + ":" + in.get("vout").asLong());
				}
			}
			for (JsonNode out : doc.get("vout")) {
				BigDecimal value = Codec.dec(out.get("value")).setScale(8, RoundingMode.DOWN);
				String script = out.get("script").asText().toLowerCase();
				if (value.signum() < 0 || Codec.unhex(script).length == 0) {
					throw new IllegalArgumentException();
				}
				tx.vout.add(new Out(value, script));
			}
		} catch (RuntimeException e) {
			throw new NodeStub.RpcError(-22, "TX decode failed");
		}
		tx.raw = hex.startsWith("0x") ? hex.substring(2) : hex;
		tx.txid = Codec.hex(Codec.reverse(Codec.sha256d(Codec.unhex(tx.raw))));
		return tx;
	}

	String send(String hex) {
		Tx tx = decode(hex);
		Tx known = txs.get(tx.txid);
		if (known != null) {
			if (known.block != null) {
				throw new NodeStub.RpcError(-27, "transaction already in block chain");
			}
			return tx.txid;
		}
		if (tx.coinbase != null) {
			throw new NodeStub.RpcError(-26, "coinbase");
		}
		apply(pending(), tx);
		mempool.add(tx);
		txs.put(tx.txid, tx);
		return tx.txid;
	}

	/**
	 * stub_pay [address, amount]: pays coins; [address, amount, propertyid]: an Omni simple send;
	 * [address, amount, contract, decimals]: a QRC20 transfer call. The faucet pays, with change
	 * and a fee.
	 */
	String pay(JsonNode p) {
		String address = p.get(0).asText();
		BigDecimal amount = Codec.dec(p.get(1));
		String to;
		try {
			to = Codec.p2pkh(address);
		} catch (IllegalArgumentException e) {
			throw new NodeStub.RpcError(-5, "Invalid address");
		}
		List<Map<String, Object>> vout = new ArrayList<>();
		if (p.path(2).isNumber()) {
			vout.add(Map.of("value", OMNI_DUST, "script", to));
			vout.add(Map.of("value", BigDecimal.ZERO, "script", Codec.omniSend(p.get(2).asLong(), amount)));
		} else if (p.has(2)) {
			BigInteger units = amount.movePointRight(p.path(3).asInt(8)).toBigInteger();
			vout.add(Map.of("value", BigDecimal.ZERO, "script", "5403a086010128" + "44a9059cbb" + Codec.pad64(new BigInteger(to.substring(6, 46), 16))
					+ Codec.pad64(units) + "14" + p.get(2).asText().replace("0x", "").toLowerCase() + "c2"));
		} else {
			vout.add(Map.of("value", amount, "script", to));
		}
		BigDecimal total = vout.stream().map(o -> (BigDecimal) o.get("value")).reduce(FEE, BigDecimal::add);
		BigDecimal in = BigDecimal.ZERO;
		List<Map<String, Object>> vin = new ArrayList<>();
		String faucetScript = Codec.p2pkh(faucet);
		for (Map.Entry<String, Out> e : pending().utxo.entrySet()) {
			if (in.compareTo(total) < 0 && e.getValue().script.equals(faucetScript)) {
				String[] prevout = e.getKey().split(":");
				vin.add(Map.of("txid", prevout[0], "vout", Long.parseLong(prevout[1])));
				in = in.add(e.getValue().value);
			}
		}
		if (in.compareTo(total) < 0) {
			throw new NodeStub.RpcError(-6, "Insufficient funds");
		}
		if (in.compareTo(total) > 0) {
			vout.add(Map.of("value", in.subtract(total), "script", faucetScript));
		}
		return send(Codec.encodeTx(Map.of("vin", vin, "vout", vout)));
	}

	// JSON as the node answers ////////////////////////////////////////////////

	String address(String script) {
		Matcher m = P2PKH.matcher(script);
		return m.matches() ? Codec.base58Check(version, Codec.unhex(m.group(1))) : null;
	}

	static BigDecimal omniAmount(String hex) {
		return new BigDecimal(new BigInteger(hex, 16), 8);
	}

	static BigDecimal coins(BigDecimal value) {
		return value.setScale(8, RoundingMode.DOWN);
	}

	Map<String, Object> scriptJson(String script) {
		Map<String, Object> m = new LinkedHashMap<>();
		String address = address(script);
		if (address != null) {
			m.put("asm", "OP_DUP OP_HASH160 " + script.substring(6, 46) + " OP_EQUALVERIFY OP_CHECKSIG");
			m.put("hex", script);
			m.put("reqSigs", 1);
			m.put("type", "pubkeyhash");
			m.put("addresses", List.of(address));
		} else {
			boolean omni = OMNI_SEND.matcher(script).matches();
			m.put("asm", omni ? "OP_RETURN " + script.substring(4) : "");
			m.put("hex", script);
			m.put("type", omni ? "nulldata" : CALL.matcher(script).matches() ? "call" : "nonstandard");
		}
		return m;
	}

	Map<String, Object> txJson(Tx tx) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("txid", tx.txid);
		m.put("hash", tx.txid);
		m.put("version", 1);
		m.put("size", tx.raw.length() / 2);
		m.put("locktime", 0);
		m.put("vin", tx.coinbase != null ? List.of(Map.of("coinbase", tx.coinbase, "sequence", 4294967295L))
				: tx.prevouts.stream().map(prevout -> {
					String[] op = prevout.split(":");
					return Map.of("txid", op[0], "vout", Long.parseLong(op[1]), "scriptSig", Map.of("asm", "", "hex", ""),
							"sequence", 4294967295L);
				}).collect(Collectors.toList()));
		List<Object> vout = new ArrayList<>();
		for (int n = 0; n < tx.vout.size(); n++) {
			vout.add(Map.of("value", tx.vout.get(n).value, "n", n, "scriptPubKey", scriptJson(tx.vout.get(n).script)));
		}
		m.put("vout", vout);
		return m;
	}

	Map<String, Object> blockJson(Block b, boolean fullTxs) {
		long size = 80 + b.txs.stream().mapToLong(tx -> tx.raw.length() / 2).sum();
		String txids = b.txs.stream().map(tx -> tx.txid).collect(Collectors.joining());
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("hash", b.hash);
		m.put("confirmations", tip() - b.height + 1);
		m.put("size", size);
		m.put("weight", size * 4);
		m.put("height", b.height);
		m.put("version", 1);
		// The root hashes the joined txid strings rather than building a merkle tree of the txids
		// as Bitcoin does, and the nonce, bits and difficulty below are fixed values.
		m.put("merkleroot", Codec.hex(Codec.reverse(Codec.sha256d(Codec.utf8(txids)))));
		m.put("tx", b.txs.stream().map(tx -> fullTxs ? txJson(tx) : tx.txid).collect(Collectors.toList()));
		m.put("time", b.time);
		m.put("nonce", 0);
		m.put("bits", "1d00ffff");
		m.put("difficulty", 1);
		if (b.height > base) {
			m.put("previousblockhash", block(b.height - 1).hash);
		}
		return m;
	}

	Map<String, Object> omniJson(Tx tx) {
		if (tx == null || tx.omniSender == null) {
			throw new NodeStub.RpcError(-5, "Not a Master Protocol transaction");
		}
		Matcher m = tx.vout.stream().map(o -> OMNI_SEND.matcher(o.script)).filter(Matcher::matches).findFirst().get();
		Map<String, Object> j = new LinkedHashMap<>();
		j.put("txid", tx.txid);
		j.put("sendingaddress", tx.omniSender);
		j.put("referenceaddress", tx.omniReference);
		j.put("type_int", 0);
		j.put("type", "Simple Send");
		j.put("propertyid", Long.parseLong(m.group(1), 16));
		j.put("amount", omniAmount(m.group(2)).toPlainString());
		if (tx.block != null) {
			j.put("valid", tx.omniValid);
		}
		return j;
	}
}
