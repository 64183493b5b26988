/*
 * Syncs the QTUM chain into the wallet database and builds withdrawals. For each block,
 * processBlock fetches every transaction by id, derives its fee, stores outputs to wallet
 * addresses as UTXOs or deposit requests, applies recognised QRC20 transfers to account balances
 * and marks spent wallet UTXOs used, then saves the block with an average fee per byte.
 * processWithdrawRequests reads those fees and unspent UTXOs to choose inputs, and
 * createTransaction rechecks them on the node, has the cold wallet sign and records the result.
 * init must run before blocks are processed, as token lookup reads its maps.
 */
package com.dallevex.crypto.hd.qtum;

import com.dallevex.crypto.blockchain.hd.address.QtumAddressGenerator;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.AbstractBlockChainService;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.UtxoService;
import com.dallevex.crypto.hd.ethereum.EthereumUtils;
import com.dallevex.crypto.hd.model.SyncAccount;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncUTXO;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.hd.util.BlockChainUtil;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.qtum.enabled", havingValue = "true")
public class QtumBlockChainService extends AbstractBlockChainService {

    @Autowired
    UtxoService utxoService;

    @Autowired
    QtumRpcService qtumRpcService;

    // height of the block to start syncing from:
    @Value("${crypto.wallet.qtum.start-block-height:140000}")
    long startBlockHeight = 140000;

    // hash of the block to start syncing from:
    @Value("${crypto.wallet.qtum.start-block-hash:4e6c61013a986366a39e36ba25a071d23bdff50257083756c2c05ace0743ee16}")
    String startBlockHash = "4e6c61013a986366a39e36ba25a071d23bdff50257083756c2c05ace0743ee16";

    // number of confirms for safe block
    @Value("${crypto.wallet.qtum.safe-block-confirms:10}")
    long safeBlockConfirms = 10;

    /**
     * Token currencies keyed by contract address, built by init and read for each non-UTXO output;
     * a transfer is recognised only when its hexContractAddress matches a key exactly, so
     * configured contract addresses must use the same hex form.
     */
    Map<String, Currency> qrc20addressMap;

    /**
     * The same tokens keyed by currency name, built by init alongside the address map.
     */
    Map<String, Currency> qrc20nameMap;

    /**
     * Passes QTUM for both string parameters of the parent, plus the currencies BlockChainUtil
     * lists for QTUM as the supported set.
     */
    public QtumBlockChainService(@Autowired QtumAddressGenerator addressGenerator) {
        super(addressGenerator, "QTUM", "QTUM", BlockChainUtil.getSupportedCurrenciesBy("QTUM"));
    }

    /**
     * Runs once after injection: each supported currency other than the base currency is treated
     * as a token and indexed by contract address and by name. When two tokens share a contract
     * address or a name, the later one in the list replaces the earlier. The maps are filled
     * locally and assigned at the end, so the fields only ever receive fully filled maps.
     */
    @PostConstruct
    public void init() {
        Map<String, Currency> addressMap = new HashMap<>();
        Map<String, Currency> nameMap = new HashMap<>();
        super.supportedCurrencies.stream()
                .filter(currency -> !currency.equals(super.baseCurrency))
                .map(currency -> Currency.valueOf(currency))
                .forEach(currency -> {
                    logger.info("found token issued on {}: {}, decimals = {}, address = {}", super.baseCurrency,
                            currency.getName(), currency.getTokenDecimals(), currency.getTokenContractAddress());
                    addressMap.put(currency.getTokenContractAddress(), currency);
                    nameMap.put(currency.getName(), currency);
                });
        this.qrc20addressMap = addressMap;
        this.qrc20nameMap = nameMap;
    }

    @Override
    protected AbstractRpcService getRpcService() {
        return qtumRpcService;
    }

    @Override
    protected long getStartBlockHeight() {
        return this.startBlockHeight;
    }

    @Override
    protected String getStartBlockHash() {
        return this.startBlockHash;
    }

    @Override
    protected long getSafeBlockConfirms() {
        return this.safeBlockConfirms;
    }

    /**
     * Transactions are handled strictly in block order, so a wallet UTXO created by one
     * transaction is stored before a later transaction in the same block spends it, and the spend
     * lookup below finds it. Each transaction id costs one getrawtransaction call, plus one per
     * input for the fee and one more to resolve the sender.
     */
    @Override
    protected SyncBlock processBlock(BlockData block) {
        QtumBlock qtumBlock = (QtumBlock) block;
        // A one-element array lets the lambda increment the counter; it counts the position within
        // the block and stays correct only because the stream is sequential.
        int[] txIndex = { 0 };
        List<QtumTransaction> txs = qtumBlock.tx.stream()
                .map(txHash -> {
                    // get tx details:
                    QtumTransaction tx = this.qtumRpcService.rpcGetRawTransaction(txHash);
                    logger.debug("[{}] process transaction: {}...", super.baseCurrency, tx.getHash());
                    // calculate fee for tx (the first two txs of a block are skipped):
                    if (txIndex[0] > 1) {
                        // The fee is the sum of positive values of the outputs being spent, each
                        // fetched from its source transaction, minus the sum of positive outputs:
                        // inputs of 1.5 and 0.5 against outputs of 1.9 give 0.1, computed in
                        // double.
                        double[] inputs = { 0.0 };
                        double[] outputs = { 0.0 };
                        tx.vin.forEach(in -> {
                            QtumTransaction inputTx = this.qtumRpcService.rpcGetRawTransaction(in.txid);
                            QtumTxOut inputVout = inputTx.vout.get(in.vout);
                            if (inputVout != null && inputVout.value != null && inputVout.value.signum() > 0) {
                                inputs[0] = inputs[0] + inputVout.value.doubleValue();
                            }
                        });
                        tx.vout.forEach(out -> {
                            if (out != null && out.value != null && out.value.signum() > 0) {
                                outputs[0] = outputs[0] + out.value.doubleValue();
                            }
                        });
                        double f = inputs[0] - outputs[0];
                        // A zero or negative difference leaves fee at 0.0, which also keeps the
                        // transaction out of calculateFee.
                        if (f > 0.0) {
                            logger.info("calaculate tx {} fee: {}", txHash, f);
                            tx.fee = f;
                        }
                    }
                    txIndex[0] ++;
                    // parse from address:
                    int theBipIndex = -1;
                    // The sender is resolved only for a single-input transaction whose input names
                    // a previous transaction; otherwise fromAddress stays null and fromBipIndex
                    // stays -1, which the rules below treat as an outside sender.
                    String vinAddress = null;
                    if (tx.vin != null && tx.vin.size() == 1 && tx.vin.get(0).txid != null) {
                        QtumTransaction vintx = this.qtumRpcService.rpcGetRawTransaction(tx.vin.get(0).txid);
                        QtumTxOut vout = vintx.vout.get(tx.vin.get(0).vout);
                        // The sender is the first address of the spent output; getBipIndex gives 0
                        // for the internal address and a negative value for addresses outside the
                        // wallet.
                        if (vout != null && vout.isValidUtxoOutput()) {
                            vinAddress = vout.scriptPubKey.addresses.get(0);
                            theBipIndex = super.getBipIndex(vinAddress);
                        }
                    }
                    // Effectively final copies so the output lambda below can read them.
                    final int fromBipIndex = theBipIndex;
                    final String fromAddress = vinAddress;
                    tx.vout.forEach(out -> {
                        if (out.isValidUtxoOutput()) {
                            // process UTXO:
                            String address = out.scriptPubKey.addresses.get(0);
                            // Truncates to 18 decimal places before the positivity check and
                            // before the value is stored.
                            BigDecimal value = out.value.setScale(18, RoundingMode.DOWN);
                            if (value.signum() <= 0) {
                                logger.error("[HDHotWallet] deposit value is not positive: {} in tx {}, index={}...",
                                        value, super.baseCurrency, out.value, tx.hash, out.n);
                            } else {
                                int toBipIndex = super.getBipIndex(address);
                                // add UTXO from normal user address or from internal address:
                                if (toBipIndex >= 0) {
                                    // A deposit needs a user address as receiver (index above 0),
                                    // a sender that is not the internal address, and a sender
                                    // different from the receiver: from -1 to 5 is a deposit,
                                    // while from 0 to 5 or from 5 to 5 is only stored as a UTXO.
                                    // Outputs to addresses outside the wallet are ignored.
                                    if (toBipIndex > 0 && fromBipIndex != 0 && toBipIndex != fromBipIndex) {
                                        // user deposit:
                                        logger.info("[HDHotWallet] deposit found: address {}, {} {} in tx {}, index={}...",
                                                address, super.baseCurrency, out.value, tx.hash, out.n);
                                        // Block hash, transaction hash and output number, such as
                                        // H#T#1, identify a single output, so the same output seen
                                        // again yields the same id.
                                        String uniqueId = String.format("%s#%s#%s", block.getHash(), tx.getHash(), out.n);
                                        super.createDepositRequest(super.baseCurrency, false, block.getHeight(), block.getHash(), address, uniqueId, value);
                                        utxoService.createNewUTXO(super.baseCurrency, toBipIndex, address, block.getHeight(), block.getHash(), value, tx.getHash(), out.scriptPubKey.hex, out.n);
                                    } else {
                                        // internal address, not a deposit:
                                        logger.info("[HDHotWallet] tx to internal address {}, {} {} in tx {}, index={}...",
                                                address, super.baseCurrency, out.value, tx.hash, out.n);
                                        utxoService.createNewUTXO(super.baseCurrency, toBipIndex, address, block.getHeight(), block.getHash(), value, tx.getHash(), out.scriptPubKey.hex, out.n);
                                    }
                                }
                            }
                        } else {
                            // not utxo output, try as qrc20 transfer:
                            QtumTokenTransfer transfer = out.tryParseTokenTransfer();
                            // Outputs that are not plain payments are tried as token transfers;
                            // anything that does not parse, or that targets a contract missing
                            // from qrc20addressMap, is skipped.
                            if (transfer != null) {
                                Currency qrc20 = this.qrc20addressMap.get(transfer.hexContractAddress);
                                if (qrc20 != null) {
                                    // The recipient arrives as a hex hash160 and is turned into a
                                    // QTUM address so getBipIndex can match it; the amount is
                                    // converted from hex using the token's decimals.
                                    String address = hexToQtumAddress(transfer.hexToAddress);
                                    BigDecimal amount = EthereumUtils.hexToBigDecimal(transfer.hexAmount, qrc20.getTokenDecimals());
                                    // process transfer: fromBipIndex && fromAddress
                                    processTokenTransfer(block.getHeight(), block.getHash(), qrc20, fromBipIndex, fromAddress, address, amount);
                                }
                            }
                        }
                    });
                    // remove used UTXO:
                    List<SyncUTXO> usedUtxoList = new ArrayList<>();
                    // Each input's previous output is looked up by transaction id and output
                    // index; inputs that spend nothing from the wallet return empty lists and add
                    // nothing.
                    tx.vin.forEach(in -> {
                        List<SyncUTXO> utxos = super.getBlockChainHandler().
                                query(db -> db.from(SyncUTXO.class)
                                .where("tx= ? AND outputIndex = ?", in.txid, in.vout).list());
                        usedUtxoList.addAll(utxos);
                    });
                    // Spent UTXO rows are kept and tagged with the spending block's hash and
                    // height rather than deleted.
                    usedUtxoList.forEach(utxo -> {
                        utxo.used = true;
                        utxo.usedInBlockHash = block.getHash();
                        utxo.usedInBlockHeight = block.getHeight();
                    });
                    // Written in one batch once all inputs are collected; the list may be empty.
                    super.getBlockChainHandler().update(usedUtxoList);
                    return tx;
                })
                .collect(Collectors.toList());
        // The average is taken only after every transaction has been processed, because each fee
        // is set inside the map step.
        double feePerByte = calculateFee(qtumBlock, txs);
        return saveBlock(block.getHeight(), block.getHash(), feePerByte);
    }

    /**
     * Logs the transfer and moves the stored token balance of whichever side is a wallet address
     * (index >= 0) by the amount.
     */
    void processTokenTransfer(long blockHeight, String blockHash, Currency qrc20, int fromBipIndex, String fromAddress, String toAddress, BigDecimal amount) {
        // The receiver index is looked up here, while the sender index comes from the caller. When
        // both sides are wallet addresses both balances move: index 3 holding 10 sends 4 to index
        // 5 holding 1, leaving 6 and 5. If sender and receiver are the same address, the
        // subtraction is stored first and the addition reads it back, so the balance ends
        // unchanged.
        int toBipIndex = super.getBipIndex(toAddress);
        if (toBipIndex >= 0) {
            if (fromBipIndex == 0) {
                logger.info("[{}] Found internal token transfer from {} to {} {}: {} {}", super.baseCurrency, fromBipIndex, toBipIndex, toAddress, qrc20.getName(), amount);
            } else {
                logger.info("[{}] Found deposit token transfer from {} to {} {}: {} {}", super.baseCurrency, fromBipIndex, toBipIndex, toAddress, qrc20.getName(), amount);
            }
        }
        // The sender's balance is read fresh and reduced; with no stored account the base is zero.
        if (fromBipIndex >= 0) {
            updateAccountBalance(qrc20.getName(), blockHeight, blockHash, fromAddress,
                    getAccountBalance(qrc20.getName(), fromAddress).subtract(amount));
        }
        if (toBipIndex >= 0) {
            updateAccountBalance(qrc20.getName(), blockHeight, blockHash, toAddress,
                    getAccountBalance(qrc20.getName(), toAddress).add(amount));
        }
    }

    /**
     * The stored balance of the address in the currency, zero when it has no account yet.
     */
    BigDecimal getAccountBalance(String currency, String address) {
        SyncAccount account = super.getBlockChainHandler().query(db -> db.from(SyncAccount.class)
                .where("address = ? AND currency = ?", address, currency).first());
        return account == null ? BigDecimal.ZERO : account.balance;
    }

    /**
     * Stores an absolute balance, not a delta, for the address and currency at the given block,
     * clearing syncing in both branches. A missing account is created with its wallet index looked
     * up from the address; an existing one gets the new values, a fresh updatedAt and its version
     * raised by one.
     */
    void updateAccountBalance(String currency, long blockHeight, String blockHash, String address, BigDecimal balance) {
        SyncAccount account = super.getBlockChainHandler().
                query(db -> db.from(SyncAccount.class).
                        where("address = ? AND currency = ?", address, currency)
                        .first());
        if (account == null) {
            // create new account:
            account = new SyncAccount();
            account.syncing = false;
            account.address = address;
            account.bipIndex = super.getBipIndex(address);
            account.currency = currency;
            account.balance = balance;
            account.blockHeight = blockHeight;
            account.blockHash = blockHash;
            super.getBlockChainHandler().save(account);
        } else {
            // update existing account:
            account.syncing = false;
            account.balance = balance;
            account.blockHeight = blockHeight;
            account.blockHash = blockHash;
            account.updatedAt = System.currentTimeMillis();
            account.version ++ ;
            super.getBlockChainHandler().update(account);
        }
        logger.info("[{}] updated: {}", SyncAccount.class.getSimpleName(), account);
    }

    /**
     * Average fee per byte over transactions with a positive fee: fees 0.001 and 0.003 with sizes
     * 200 and 300 give 0.004 / 500 = 0.000008. Transactions without a fee add neither fee nor
     * size, and a block with none returns 0.0 instead of dividing by zero.
     */
    double calculateFee(QtumBlock btcBlock, List<QtumTransaction> txs) {
        double total = 0.0;
        long size = 0;
        for (QtumTransaction tx : txs) {
            if (tx.fee > 0.0) {
                total = total + tx.fee;
                size = size + tx.size;
            }
        }
        if (size == 0) {
            return 0.0;
        }
        return total / size;
    }

    @Override
    protected void rollbackRelativeEntities(SyncBlock block) {
        // Hands the undoing of this block's UTXO changes to utxoService.
        utxoService.rollbackUtxos(super.baseCurrency, block);
    }

    /**
     * Turns a hex-encoded 20-byte hash160, as carried in token transfer data, into a QTUM address
     * through the address generator.
     */
    static String hexToQtumAddress(String hexStr) {
        byte[] hash160 = ByteUtils.fromHexString(hexStr);
        return QtumAddressGenerator.hash160PublicKeyToAddress(hash160);
    }

    /**
     * Tries to cover all pending requests of the currency with one transaction. Only unused UTXOs
     * in blocks below bestBlock.height minus safeBlockConfirms qualify; with height 1000 and 10
     * confirms that means blocks up to 989. Requests are sorted by ascending amount before
     * selection, and the fee per byte is taken from the last 20 blocks.
     */
    @Override
    protected void processWithdrawRequests(SyncBlock bestBlock, String currency, List<SyncWithdrawRequest> requests) {
        if (requests.isEmpty()) {
            return;
        }
        long safeBlockHeight = bestBlock.height - this.getSafeBlockConfirms();
        // sort by amount asc:
        Collections.sort(requests, (r1, r2) -> r1.amount.compareTo(r2.amount));
        // get latest fee:
        double feePerByte = super.getBlockChainHandler().getFeeByRecentBlocks(super.baseCurrency, 20).doubleValue();
        logger.info("[{}] get fee per byte by recent blocks: {}", super.baseCurrency, feePerByte);
        // get the threshold:
        double minAmount = UtxoService.sumOfWithdrawRequests(requests) / requests.size() / 4.0;
        // try to find out inputs by amount asc:
        for (int i = 1; i <= 10; i++) {
            // Ascending search: the threshold starts at a quarter of the average request and grows
            // by that step, so two requests totalling 8 give thresholds 1, 2, up to 10. Each round
            // takes the 20 smallest unused UTXOs at or above the threshold, and the first set that
            // findSuitableUTXOs accepts is used.
            BigDecimal theAmount = BigDecimal.valueOf(minAmount * i).setScale(18);
            List<SyncUTXO> availableInputs = super.getBlockChainHandler().query(db -> db.from(SyncUTXO.class)
                    .where("currency = ? AND blockHeight < ? AND used = ? AND amount >= ?",
                            currency, safeBlockHeight, false, theAmount)
                    .orderBy("amount").limit(20).list());
            List<SyncUTXO> inputs = UtxoService.findSuitableUTXOs(feePerByte, availableInputs, requests);
            if (inputs != null) {
                createTransaction(feePerByte, inputs, requests);
                return;
            }
        }
        // try to find out with a desc search:
        List<SyncUTXO> availableInputs = super.getBlockChainHandler().query(db -> db.from(SyncUTXO.class)
                .where("currency = ? AND blockHeight < ? AND used = ?", currency, safeBlockHeight, false)
                .orderBy("amount").desc().limit(20).list());
        // A fallback with the 20 largest unused UTXOs, reached only when no threshold round
        // matched. If this fails too, an error is logged and the requests are left unchanged.
        List<SyncUTXO> inputs = UtxoService.findSuitableUTXOs(feePerByte, availableInputs, requests);
        if (inputs != null) {
            createTransaction(feePerByte, inputs, requests);
            return;
        }
        // it is not possible to withdraw:
        logger.error("[Withdraw] there is no suitable UTXO that can match the withdraw requests: total amount = {}", UtxoService.sumOfWithdrawRequests(requests));
    }

    /**
     * Builds the unsigned transaction description, has the cold wallet sign it and records the
     * result. A UTXO the node no longer reports as unspent is marked used and aborts the whole
     * call with an exception, before anything is signed or any request changes status.
     */
    void createTransaction(double feePerByte, List<SyncUTXO> inputs, List<SyncWithdrawRequest> requests) {
        logger.info("[HDHotWallet] will create {} transaction: {} inputs, {} outputs...", super.baseCurrency, inputs.size(), requests.size());
        // double check uxto:
        inputs.forEach(utxo -> {
            logger.info("[Withdraw] check UTXO: {}#{}...", utxo.tx, utxo.outputIndex);
            // gettxout without the mempool returns null for an output that is spent or unknown,
            // and null is taken here as already spent.
            QtumTxOut out = this.qtumRpcService.rpcGetTxOut(utxo.tx, utxo.outputIndex);
            if (out == null) {
                logger.error("[SECURITY] The utxo marked as unused but is already spent: {}, the system may have been compromised.", utxo);
                utxo.used = true;
                super.getBlockChainHandler().update(utxo);
                throw new IllegalArgumentException("The utxo marked as unused but is already spent: " + utxo.tx + "#" + utxo.outputIndex);
            }
        });
        // convert to inputs:
        Object[] inputArray = inputs.stream().map(utxo -> {
            return MapUtil.of(
                "addressIndex", utxo.bipIndex,
                "address", utxo.address,
                "txId", utxo.tx,
                "outputIndex", utxo.outputIndex,
                "scriptPubKey", utxo.scriptPubKey,
                "amount", utxo.amount);
        }).toArray();
        // convert to outputs:
        Object[] outputArray = requests.stream().map(req -> {
            // Destinations are kept encrypted on the request and are decrypted only here, while
            // the output list is built.
            return MapUtil.of(
                "address", EncryptService.decrypt(req.encryptedToAddress),
                "amount", req.amount);
        }).toArray();
        // create json tx:
        Map<String, Object> map = MapUtil.of(
            "inputs", inputArray,
            "outputs", outputArray);
        // total inputs:
        double totalInputs = UtxoService.sumOfUtxo(inputs);
        // total ouputs:
        double totalOutputs = UtxoService.sumOfWithdrawRequests(requests);
        // fee:
        double fee = UtxoService.reasonableFee(feePerByte, inputs.size(), requests.size());
        // change:
        BigDecimal change = new BigDecimal(totalInputs - totalOutputs - fee).setScale(10, RoundingMode.HALF_UP)
                .setScale(8, RoundingMode.DOWN);
        // Change is inputs minus outputs minus fee, rounded half up to 10 places to drop double
        // noise and then cut down to 8: 1.0 − 0.7 − 0.0012345678912 gives 0.2987654321088, then
        // 0.2987654321, then 0.29876543. Zero or negative change adds no output.
        if (change.signum() > 0) {
            // add change output:
            map.put("change", MapUtil.of(
                    "addressIndex", 0, // 0 means internal address
                    "address", super.internalAddress,
                    "amount", change));
        }
        // send sign request:
        String tx = super.callColdWalletCreateTransaction("/" + super.baseCurrency, map);
        // Signing happens before this block, so a failed cold wallet call leaves requests and
        // UTXOs untouched. Inside the handler's tx call the signed data is saved as a WithdrawTx
        // not yet broadcast, every request is marked SIGNED and linked to it, and every input is
        // marked used.
        super.getBlockChainHandler().tx(() -> {
            WithdrawTx wtx = new WithdrawTx();
            wtx.currency = super.baseCurrency;
            wtx.internal = false;
            wtx.broadcasted = false;
            wtx.requestTxData = JsonUtil.writeJson(map);
            wtx.signedTxData = tx;
            wtx.signedTxHash = "";
            super.getBlockChainHandler().save(wtx);
            requests.forEach(req -> {
                req.status = SyncWithdrawStatus.SIGNED;
                // Relies on save having filled wtx.id, since each request is linked to the
                // withdrawal through it.
                req.withdrawTxId = wtx.id;
            });
            inputs.forEach(input -> input.used = true);
            super.getBlockChainHandler().update(requests);
            super.getBlockChainHandler().update(inputs);
        });
    }

}
