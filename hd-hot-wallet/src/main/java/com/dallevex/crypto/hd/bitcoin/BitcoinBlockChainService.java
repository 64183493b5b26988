/*
 * Scans Bitcoin blocks for outputs paid to wallet addresses and inputs that spend wallet UTXOs,
 * recording deposits, UTXOs and per-transaction fees. It also pays pending withdraw requests by
 * choosing confirmed UTXOs and sending them to a cold-wallet signer. processBlock handles each
 * transaction's outputs and then its inputs, then saves the block with the fee-per-byte figure
 * from calculateFee. processWithdrawRequests picks the inputs, and createTransaction checks each
 * one over RPC and gets a signed transaction. In one database transaction it then saves the
 * transaction, marks the requests SIGNED and marks the inputs used.
 */
package com.dallevex.crypto.hd.bitcoin;

import com.dallevex.crypto.blockchain.hd.address.AbstractAddressGenerator;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.AbstractBlockChainService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.UtxoService;
import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncUTXO;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the address generator and the RPC service, which createTransaction casts to
 * BitcoinRpcService.
 */
public abstract class BitcoinBlockChainService extends AbstractBlockChainService {

    @Autowired
    UtxoService utxoService;

    protected BitcoinBlockChainService(AbstractAddressGenerator addressGenerator, String baseCurrency, String addressCurrency) {
        super(addressGenerator, baseCurrency, addressCurrency, Arrays.asList(baseCurrency));
    }

    @Override
    protected SyncBlock processBlock(BlockData block) {
        // The block must be a BitcoinBlock, otherwise this cast throws ClassCastException.
        BitcoinBlock btcBlock = (BitcoinBlock) block;
        btcBlock.tx.forEach(tx -> {
            logger.debug("[{}] process transaction: {}...", baseCurrency, tx.getHash());
            // check each vout.out:
            tx.vout.forEach(out -> {
                // Only positive outputs that pay one address through a pay-to-public-key-hash
                // script get this far, so get(0) is that single address.
                if (out.isValidTxOut()) {
                    String address = out.scriptPubKey.addresses.get(0);
                    BigDecimal value = out.value.setScale(18, RoundingMode.DOWN);
                    // This is reached only when truncating to 18 places turns a tiny value into
                    // zero, because isValidTxOut already rejects values that are not positive.
                    if (value.signum() <= 0) {
                        logger.error("[{}] deposit value is not positive: {} in tx {}, index={}...", baseCurrency, value, tx.getHash(), out.n);
                        return;
                    }
                    // Both checks below skip a negative index. Index 0, which createTransaction
                    // uses for change, is kept as a UTXO but never counted as a deposit.
                    int bipIndex = getBipIndex(address);
                    if (bipIndex > 0) {
                        // An internal transaction still has its outputs recorded as UTXOs by the
                        // next check; only the deposit is skipped.
                        if (isInternalTx(tx.getHash())) {
                            logger.info("[{}] internal tx {}, skip deposit.", baseCurrency, tx.getHash());
                        } else {
                            // deposit found:
                            logger.info("[{}] deposit found: address {}, {} {} in tx {}, index={}...", baseCurrency, address, baseCurrency, out.value, tx.getHash(), out.n);
                            // The id joins block hash, tx hash and output index, for example
                            // "blockhash#txid#1", so the same output mined in another block gets a
                            // different id.
                            String uniqueId = String.format("%s#%s#%s", block.getHash(), tx.getHash(), out.n);
                            createDepositRequest(baseCurrency, false, block.getHeight(), block.getHash(), address, uniqueId, value);
                        }
                    }
                    if (bipIndex >= 0) {
                        logger.info("[{}] tx to bip address {}, {} {} in tx {}, index={}...", baseCurrency, address, baseCurrency, out.value, tx.getHash(), out.n);
                        utxoService.createNewUTXO(baseCurrency, bipIndex, address, block.getHeight(), block.getHash(), value, tx.getHash(), out.scriptPubKey.hex, out.n);
                    }
                }
            });
            // check each vin.in:
            BigDecimal[] vinAmount = new BigDecimal[]{BigDecimal.ZERO};
            // vinAmount is a one-element array so the lambda can add to it. Only inputs that match
            // a stored UTXO by previous tx and output index contribute.
            List<SyncUTXO> usedUtxoList = new ArrayList<>();
            tx.vin.forEach(in -> {
                SyncUTXO utxo = getBlockChainHandler().query(db -> db.from(SyncUTXO.class).where("tx= ? AND outputIndex = ?", in.txid, in.vout).first());
                if (utxo != null) {
                    usedUtxoList.add(utxo);
                    vinAmount[0] = vinAmount[0].add(utxo.amount);
                }
            });
            // Each spent UTXO records the block that spent it before the changes are saved below.
            usedUtxoList.forEach(utxo -> {
                utxo.used = true;
                utxo.usedInBlockHash = block.getHash();
                utxo.usedInBlockHeight = block.getHeight();
            });
            // A fee is recorded only for transactions that spend at least one wallet UTXO.
            // vinAmount counts only those matched inputs, while voutAmount sums every output. For
            // example, inputs of 1.0 and 0.5 with outputs totalling 1.4999 give a fee of 0.0001.
            if (!usedUtxoList.isEmpty()) {
                BigDecimal voutAmount = tx.vout.stream().map(out -> out.value).reduce(BigDecimal.ZERO, (total, value) -> total.add(value));
                createTxFee(baseCurrency, block.getHash(), block.getHeight(), block.getHash() + "#" + tx.getHash(), tx.getHash(), vinAmount[0].subtract(voutAmount));
                getBlockChainHandler().update(usedUtxoList);
            }
        });
        double feePerByte = calculateFee(btcBlock);
        return saveBlock(block.getHeight(), block.getHash(), feePerByte);
    }

    /**
     * Estimates fee per byte as the coinbase outputs minus the block subsidy, divided by the block
     * size without the header. At height 630000, n is 3, so the reward is 50/8 = 6.25. A coinbase
     * paying 6.5 in a block of size 1000080 gives 0.25 / 1000000 = 2.5e-7.
     */
    protected double calculateFee(BitcoinBlock btcBlock) {
        double reward = 50.0;
        // Integer division counts the completed 210000-block halving periods.
        long n = btcBlock.height / 210000;
        for (int i = 0; i < n; i++) {
            reward = reward / 2.0;
        }
        // tx.get(0) is taken as the coinbase, and an empty tx list throws here.
        double fee = btcBlock.tx.get(0).vout.stream().mapToDouble(out -> out.value.doubleValue()).sum() - reward;
        // Note that only the block body is counted for price: 80 bytes is block header.
        long bodySize = btcBlock.size - 80;
        return bodySize > 0 ? fee / bodySize : 0;
    }

    @Override
    protected void rollbackRelativeEntities(SyncBlock block) {
        // Undoing a block is left to utxoService for this currency.
        utxoService.rollbackUtxos(baseCurrency, block);
    }

    @Override
    protected void processWithdrawRequests(SyncBlock bestBlock, String currency, List<SyncWithdrawRequest> requests) {
        // The sort below reorders the caller's list in place, smallest amount first.
        if (requests.isEmpty()) {
            return;
        }
        // only use UTXOs below the safe block height:
        long safeBlockHeight = bestBlock.height - getSafeBlockConfirms();
        // sort by amounts:
        Collections.sort(requests, (r1, r2) -> r1.amount.compareTo(r2.amount));
        // The fee rate comes from the handler, which is given a count of 20 recent blocks.
        double feePerByte = getBlockChainHandler().getFeeByRecentBlocks(baseCurrency, 20).doubleValue();
        logger.info("[{}] get fee per byte by recent blocks: {}", baseCurrency, feePerByte);
        // The base threshold is a quarter of the average request. Requests of 1, 2 and 3 give 6 /
        // 3 / 4 = 0.5.
        double minAmount = UtxoService.sumOfWithdrawRequests(requests) / requests.size() / 4;
        // Each pass raises the threshold (0.5, 1.0 … 5.0 in the example) and offers the 20
        // smallest unused UTXOs at or above it. These are confirmed strictly below
        // bestBlock.height minus the safe confirmations. The first pass that fits creates the
        // transaction.
        for (int i = 1; i <= 10; i++) {
            BigDecimal theAmount = BigDecimal.valueOf(minAmount * i).setScale(18, RoundingMode.HALF_UP);
            List<SyncUTXO> availableInputs = getBlockChainHandler().query(
                db -> db.from(SyncUTXO.class)
                    .where("currency = ? AND blockHeight < ? AND used = ? AND amount >= ?",
                        currency, safeBlockHeight, Boolean.FALSE, theAmount)
                    .orderBy("amount").limit(20).list()
            );
            // A null result means these candidates cannot cover the requests.
            List<SyncUTXO> inputs = UtxoService.findSuitableUTXOs(feePerByte, availableInputs, requests);
            if (inputs != null) {
                createTransaction(feePerByte, inputs, requests);
                return;
            }
        }
        // find from total:
        List<SyncUTXO> availableInputs = getBlockChainHandler().query(
            db -> db.from(SyncUTXO.class)
                .where("currency = ? AND blockHeight < ? AND used = ?",
                        currency, safeBlockHeight, Boolean.FALSE)
                .orderBy("amount").desc().limit(20).list()
        );
        // The fallback offers the 20 largest unused confirmed UTXOs with no amount floor.
        List<SyncUTXO> inputs = UtxoService.findSuitableUTXOs(feePerByte, availableInputs, requests);
        if (inputs != null) {
            createTransaction(feePerByte, inputs, requests);
            return;
        }
        // No transaction is created, and the requests keep their status.
        logger.error("[{}] there is no suitable UTXO that can match the withdraw requests: total amount = {}", baseCurrency, UtxoService.sumOfWithdrawRequests(requests));
    }

    /**
     * Sends the inputs and outputs to the cold-wallet signer and stores the signed result. Any
     * exception leaves requests and inputs unchanged, apart from a spent input flagged by the
     * check below.
     */
    void createTransaction(double feePerByte, List<SyncUTXO> inputs, List<? extends AbstractWithdrawRequest> requests) {
        // call signer api server:
        logger.info("[{}] will create transaction: {} inputs, {} outputs...", baseCurrency, inputs.size(), requests.size());
        // sanity check each UTXO via RPC:
        inputs.forEach(utxo -> {
            logger.info("[{}] check UTXO: {}#{}...", baseCurrency, utxo.tx, utxo.outputIndex);
            // gettxout yields null for an output that is spent or unknown. The UTXO is then marked
            // used and the exception aborts the whole batch before anything is signed.
            BitcoinTxOut out = ((BitcoinRpcService) getRpcService()).rpcGetTxOut(utxo.tx, utxo.outputIndex);
            if (out == null) {
                logger.error("[{} SECURITY] The utxo marked as unused but is already spent: {}, the system may have been compromised.", baseCurrency, utxo);
                utxo.used = true;
                getBlockChainHandler().update(utxo);
                throw new IllegalArgumentException("The utxo marked as unused but is already spent: " + utxo.tx + "#" + utxo.outputIndex);
            }
        });
        // construct data:
        Object[] inputArray = inputs.stream().map(utxo -> {
            // Each input carries its derivation index and script so the signer can build and sign
            // it.
            return MapUtil.of("addressIndex", utxo.bipIndex, "address", utxo.address, "txId", utxo.tx, "outputIndex", utxo.outputIndex, "scriptPubKey", utxo.scriptPubKey, "amount", utxo.amount);
        }).toArray();
        // Destination addresses are kept encrypted on the request and decrypted only to build this
        // payload.
        Object[] outputArray = requests.stream().map(req -> {
            return MapUtil.of(
                    "address", EncryptService.decrypt(req.encryptedToAddress),
                    "amount", req.amount);
        }).toArray();
        Map<String, Object> map = MapUtil.of("inputs", inputArray, "outputs", outputArray);
        double totalInputs = UtxoService.sumOfUtxo(inputs);
        double totalOutputs = UtxoService.sumOfWithdrawRequests(requests);
        // The fee estimate depends only on the fee rate and the counts of inputs and outputs.
        double fee = UtxoService.reasonableFee(feePerByte, inputs.size(), requests.size());
        // Inputs minus outputs minus the estimated fee, rounded to 10 decimals to drop the error of
        // the doubles, then truncated to 8 decimals. A change output
        // to internalAddress, index 0, is added only when this is positive.
        BigDecimal change = new BigDecimal(totalInputs - totalOutputs - fee).setScale(10, RoundingMode.HALF_UP)
                .setScale(8, RoundingMode.DOWN);
        // With inputs 1.5, outputs 1.2 and fee 0.0001, the change is 0.29990000. A zero or
        // negative result adds no change output.
        if (change.signum() > 0) {
            map.put("change", MapUtil.of("addressIndex", Integer.valueOf(0), "address", internalAddress, "amount", change));
        }
        // The signer is called before any database write, so a failure here saves nothing.
        String tx = callColdWalletCreateTransaction("/" + baseCurrency, map);
        // One database transaction keeps the signed tx, the request statuses and the used inputs
        // together.
        getBlockChainHandler().tx(() -> {
            WithdrawTx wtx = new WithdrawTx();
            wtx.currency = baseCurrency;
            wtx.internal = false;
            wtx.broadcasted = false;
            wtx.requestTxData = JsonUtil.writeJson(map);
            wtx.signedTxData = tx;
            wtx.signedTxHash = "";
            // The save must come first because wtx.id, read below, is set by it.
            getBlockChainHandler().save(wtx);
            requests.forEach(req -> {
                req.status = SyncWithdrawStatus.SIGNED;
                req.withdrawTxId = wtx.id;
            });
            inputs.forEach(input -> input.used = true);
            getBlockChainHandler().update(requests);
            getBlockChainHandler().update(inputs);
        });
    }

}
