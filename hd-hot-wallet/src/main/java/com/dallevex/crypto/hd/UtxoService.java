/*
 * Chooses inputs for withdrawals and keeps SyncUTXO rows in step with synced blocks, reading and
 * writing only through BlockChainHandler. The static selectors add UTXOs in the given order until
 * their sum is greater than the outputs plus an estimated fee. rollbackUtxos undoes a block by
 * first freeing the UTXOs marked spent in it and then deleting the ones it created. createNewUTXO
 * records each output once, keyed by block hash, transaction and output index.
 */
package com.dallevex.crypto.hd;

import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncUTXO;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UtxoService {
	final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	BlockChainHandler blockChainHandler;

	/**
	 * This is a greedy pick, so the order of availableInputs decides which UTXOs are used. At
	 * feePerByte 1, with outputs totalling 1000 and inputs of 600 then 800, the first step checks
	 * 600 > 152+68+1000 and fails. The second checks 1400 > 304+68+1000 = 1372 and returns both.
	 * An exact match is not enough, and when all inputs fall short the result is null.
	 */
	public static List<SyncUTXO> findSuitableUTXOs(double feePerByte, List<SyncUTXO> availableInputs,
			List<SyncWithdrawRequest> outputs) {
		double totalAmount = sumOfWithdrawRequests(outputs);
		List<SyncUTXO> inputs = new ArrayList<>();
		for (SyncUTXO utxo : availableInputs) {
			inputs.add(utxo);
			if (sumOfUtxo(inputs) > reasonableFee(feePerByte, inputs.size(), outputs.size()) + totalAmount) {
				return inputs;
			}
		}
		return null;
	}

	/**
	 * The same greedy rule applies here, with internal withdraw requests as the outputs.
	 */
	public static List<SyncUTXO> findAvailableUTXOs(double feePerByte, List<SyncUTXO> availableInputs,
			List<InternalWithdrawRequest> outputs) {
		double totalAmount = sumOfWithdrawEntities(outputs);
		List<SyncUTXO> inputs = new ArrayList<>();
		for (SyncUTXO utxo : availableInputs) {
			inputs.add(utxo);
			if (sumOfUtxo(inputs) > reasonableFee(feePerByte, inputs.size(), outputs.size()) + totalAmount) {
				return inputs;
			}
		}
		return null;
	}

	/**
	 * The size is estimated at 152 bytes per input and 34 per output. For example, 2 inputs, 1
	 * output and feePerByte 10 give 10 × 338 = 3380.
	 */
	public static double reasonableFee(final double feePerByte, final int numOfInputs, final int numOfOutputs) {
		return feePerByte * (152 * numOfInputs + 34 * numOfOutputs);
	}

	/**
	 * Each BigDecimal amount is turned into a double before summing, so the comparisons above use
	 * double arithmetic.
	 */
	public static double sumOfUtxo(final List<SyncUTXO> list) {
		return list.stream().mapToDouble(a -> a.amount.doubleValue()).reduce(0, (a, b) -> a + b);
	}

	public static double sumOfWithdrawRequests(final List<? extends AbstractWithdrawRequest> list) {
		return list.stream().mapToDouble(a -> a.amount.doubleValue()).reduce(0, (a, b) -> a + b);
	}

	public static double sumOfWithdrawEntities(final List<InternalWithdrawRequest> list) {
		return list.stream().mapToDouble(a -> a.amount.doubleValue()).reduce(0, (a, b) -> a + b);
	}

	/**
	 * The UTXOs spent in this block go back to the same unused state that createNewUTXO sets
	 * (false, "" and 0) before the outputs created in the block are deleted. Rows are matched by
	 * block hash, not height.
	 */
	public final void rollbackUtxos(String baseCurrency, SyncBlock block) {
		logger.info("[BlockChain] will rollback relative UTXOs of block {}...", block.height);
		List<SyncUTXO> rollbackForUnused = blockChainHandler
				.query(db -> db.from(SyncUTXO.class).where("currency = ? AND usedInBlockHash = ?", baseCurrency,
						block.hash).list());
		logger.info("[BlockChain] will rollback {} UTXOs for unused...", rollbackForUnused.size());
		rollbackForUnused.forEach(utxo -> {
			utxo.used = false;
			utxo.usedInBlockHash = "";
			utxo.usedInBlockHeight = 0;
		});
		blockChainHandler.update(rollbackForUnused);
		List<SyncUTXO> utxos = getUTXOsCreatedIn(block);
		logger.info("[BlockChain] will rollback {} UTXOs created in this block...", utxos.size());
		blockChainHandler.remove(utxos);
	}

	/**
	 * If a row already exists for this block hash, tx and output index, the method only logs a
	 * warning. Reprocessing a block therefore adds no duplicate UTXO.
	 */
	public final void createNewUTXO(final String baseCurrency, final int bipIndex, final String address,
			final long blockHeight, final String blockHash, final BigDecimal amount, final String txHash,
			final String scriptPubKey, final long outputIndex) {
		SyncUTXO utxo = blockChainHandler.query(db -> db.from(SyncUTXO.class)
				.where("blockHash = ? AND tx = ? AND outputIndex = ?", blockHash, txHash, outputIndex).first());
		if (utxo != null) {
			logger.warn("[UTXO] UTXO exist: {}", utxo);
			return;
		}
		utxo = new SyncUTXO();
		utxo.bipIndex = bipIndex;
		utxo.address = address;
		utxo.currency = baseCurrency;
		utxo.blockHeight = blockHeight;
		utxo.blockHash = blockHash;
		utxo.tx = txHash;
		utxo.scriptPubKey = scriptPubKey;
		utxo.outputIndex = outputIndex;
		utxo.amount = amount;
		utxo.used = false;
		utxo.usedInBlockHash = "";
		utxo.usedInBlockHeight = 0;
		blockChainHandler.save(utxo);
	}

	/**
	 * Matches height, hash and currency together, so rows from a different block at the same
	 * height are left alone.
	 */
	public final List<SyncUTXO> getUTXOsCreatedIn(SyncBlock block) {
		return blockChainHandler.query(db -> db.from(SyncUTXO.class)
				.where("blockHeight=? AND blockHash=? AND currency=?", block.height, block.hash, block.currency).list());
	}

}
