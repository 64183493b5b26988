/*
 * Keeps Omni token balances, deposits and withdrawals in step with a node and a database, and pays
 * network fees from UTXOs held in addressCurrency. processBlock refreshes the balances of accounts
 * a block touches, books deposits to accounts with a positive BIP index and then saves the block.
 * rollbackRelativeEntities re-reads those balances when a block is undone. processWithdrawRequests
 * sends fee UTXOs to funded accounts, sweeps accounts that already have safe fee UTXOs into
 * internalAddress, and then pays user withdrawals from the index-0 account. Each payment builds an
 * input/output map, has the cold wallet sign it, and in one database transaction stores a
 * WithdrawTx, marks its request SIGNED and marks its UTXOs used. The syncing flag on SyncAccount
 * links these steps: transfers set it, and updateAccountBalance clears it.
 */
package com.dallevex.crypto.hd.omni;

import com.dallevex.crypto.blockchain.hd.address.BtcAddressGenerator;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.AbstractBlockChainService;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.UtxoService;
import com.dallevex.crypto.hd.bitcoin.BitcoinTransaction;
import com.dallevex.crypto.hd.bitcoin.BitcoinTxOut;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncAccount;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only when crypto.wallet.usdt.enabled is "true"; with the property off,
 * none of this code runs.
 */
@Component
@ConditionalOnProperty(value = "crypto.wallet.usdt.enabled", havingValue = "true")
public class OmniBlockChainService extends AbstractBlockChainService {

    /**
     * Node client for the Omni calls: transaction lists, token balances, raw transactions and tx
     * outputs. getRpcService hands the same instance to the superclass.
     */
    @Autowired
    OmniRpcService usdtRpcService;

    /**
     * Property id passed to rpcGetBalance on every balance read, whatever currency argument
     * updateAccountBalance receives.
     */
    static final long USDT_PROPERTY_ID = new Long("31");
    /**
     * 546 satoshis in coin units. It is counted as the spent output of token sends, added to the
     * fee to give the smallest UTXO worth spending, and is the amount change must exceed in
     * createTransaction and createInternalTransUsdt.
     */
    static final BigDecimal SMALL_UTXO = new BigDecimal("0.00000546");
    /**
     * The only type_int value that processBlock books; transactions of any other type are logged
     * and skipped.
     */
    static final int TYPE_INT_SIMPLE_SEND = 0;

    /**
     * Height used when nothing is stored yet; getBestHeight also falls back to it. When the
     * property is set, its value replaces the initializer.
     */
    @Value("${crypto.wallet.usdt.start-block-height:536720}")
    long startBlockHeight = 536720;

    @Value("${crypto.wallet.usdt.start-block-hash:0000000000000000001d7841a1941a0762c895691c6e9c1e270caf53de9b1d24}")
    String startBlockHash = "0000000000000000001d7841a1941a0762c895691c6e9c1e270caf53de9b1d24";

    /**
     * Blocks subtracted from the best stored height to get safeBlockHeight. With a best height of
     * 600100 and the default of 2, UTXOs and accounts must be at 600098 or below; the index-0
     * account lookup requires strictly below.
     */
    @Value("${crypto.wallet.usdt.safe-block-confirms:2}")
    int safeBlockConfirms = 2;

    /**
     * The code below uses baseCurrency for token balances and deposits, and addressCurrency for
     * UTXOs and fee rates; both are set by the superclass from these arguments.
     */
    public OmniBlockChainService(@Autowired BtcAddressGenerator addressGenerator) {
        super(addressGenerator, "USDT", "BTC", Arrays.asList("USDT"));
    }

    @Override
    protected AbstractRpcService getRpcService() {
        return this.usdtRpcService;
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

    @Override
    protected long getBestHeight() {
        // Highest stored block of addressCurrency; its height caps the result.
        SyncBlock btcBlock = getCurrentBlock(this.addressCurrency);
        SyncBlock usdtBlock = getCurrentBlock(this.baseCurrency);
        // Until both currencies have a stored block, sync starts again from startBlockHeight.
        if ((btcBlock == null) || (usdtBlock == null)) {
            return this.startBlockHeight;
        }
        // The result never passes the stored addressCurrency height. For example, 600100 stored
        // and a node best of 600105 gives 600100. The height of the baseCurrency block is only
        // checked for null.
        return Math.min(btcBlock.height, this.getRpcService().rpcGetBestBlockHeight());
    }

    @Override
    protected SyncBlock processBlock(BlockData block) {
        OmniBlock usdtBlock = (OmniBlock) block;
        // Runs before the Omni transactions, so internal transfers in this block refresh the
        // affected balances, and clear syncing, even when they contain no valid simple send.
        updateAccountSyncStatus(usdtBlock);
        // Token transactions are listed by the node per height; block.tx is used only by
        // updateAccountSyncStatus.
        List<String> omniTxs = this.usdtRpcService.rpcListBlockTransactions(usdtBlock.height);
        omniTxs.forEach(txHash -> {
            OmniTransaction tran = this.usdtRpcService.rpcGetTransaction(txHash);
            logger.info("[USDT] process {} transaction: {}...", this.baseCurrency, txHash);
            // Only valid transactions of TYPE_INT_SIMPLE_SEND with a reference address are handled. Everything
            // else is logged and skipped.
            if ((tran.referenceaddress == null) || !tran.valid || (tran.type_int != TYPE_INT_SIMPLE_SEND)) {
                logger.warn("[USDT] tran.referenceaddress: {}, tran.vaild: {}, tran.type_int: {}",
                        tran.referenceaddress, tran.valid, tran.type_int);
                return;
            }
            // An index of 0 or more makes that side's balance be refreshed; only a positive
            // receiving index creates a deposit.
            int fromBipIndex = getBipIndex(tran.sendingaddress);
            int toBipIndex = getBipIndex(tran.referenceaddress);
            // Index 0 is internalAddress, the change and sweep target (addressIndex 0 in the
            // change maps), so money reaching it is not booked as a deposit.
            if (toBipIndex == 0) {
                logger.info("[USDT] skip deposit for to address: {} {}.", toBipIndex, tran.referenceaddress);
            }
            if (toBipIndex > 0) {
                // The id is block hash, then "#", then tx hash. The same transaction in a
                // different block after a reorg therefore gets a different id.
                String uniqueId = String.format("%s#%s", block.getHash(), tran.getHash());
                createDepositRequest(this.baseCurrency, false, usdtBlock.height, usdtBlock.hash, tran.referenceaddress, uniqueId,
                        tran.amount);
            }
            // Balances are re-read from the node rather than adjusted by tran.amount, so the
            // sender's stored balance matches the node after the send.
            if (fromBipIndex >= 0) {
                logger.info("[USDT] update {} account balance for from-address: {} {}...", this.baseCurrency, toBipIndex,
                        tran.referenceaddress);
                updateAccountBalance(this.baseCurrency, block.getHeight(), block.getHash(), tran.sendingaddress);
            }
            if (toBipIndex >= 0) {
                logger.info("[USDT] update {} account balance for to-address: {} {}...", this.baseCurrency, toBipIndex,
                        tran.referenceaddress);
                updateAccountBalance(this.baseCurrency, block.getHeight(), block.getHash(), tran.referenceaddress);
            }
        });
        // The block is stored only after every transaction above has been handled.
        return saveBlock(usdtBlock.height, usdtBlock.getHash(), 0);
    }

    @Override
    protected void rollbackRelativeEntities(SyncBlock block) {
        // Re-lists the undone block's Omni transactions by height; the cast narrows the stored
        // long height to int.
        List<String> omniTxs = this.usdtRpcService.rpcListBlockTransactions((int) block.height);
        for (String txHash : omniTxs) {
            OmniTransaction tran = this.usdtRpcService.rpcGetTransaction(txHash);
            logger.info("[HDHotWallet] rollback process {} transaction: {}...", this.baseCurrency, txHash);
            int fromBipIndex = getBipIndex(tran.sendingaddress);
            int toBipIndex = getBipIndex(tran.referenceaddress);
            // Unlike processBlock, the type and reference-address checks are not applied: every
            // valid transaction refreshes the balances of its own sides. Deposit requests booked
            // for the block are not touched here.
            if (!tran.valid) {
                continue;
            }
            if (fromBipIndex >= 0) {
                logger.info("[USDT] update {} account balance for from-address: {} {}...", this.baseCurrency, toBipIndex,
                        tran.referenceaddress);
                updateAccountBalance(this.baseCurrency, block.height, block.hash, tran.sendingaddress);
            }
            if (toBipIndex >= 0) {
                logger.info("[Balance] update {} account balance for to-address: {} {}...", this.baseCurrency, toBipIndex,
                        tran.referenceaddress);
                updateAccountBalance(this.baseCurrency, block.height, block.hash, tran.referenceaddress);
            }
        }
    }

    /**
     * Returns true as soon as one UTXO is at or below safeBlockHeight, and false for an empty
     * list. For example, heights [600099, 600097] with a safe height of 600098 give true.
     */
    private boolean existLowerSafeHeight(long safeBlockHeight, List<SyncUTXO> utxos) {
        for (SyncUTXO utxo : utxos) {
            if (utxo.blockHeight <= safeBlockHeight) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void processWithdrawRequests(SyncBlock bestBlock, String currency, List<SyncWithdrawRequest> requests) {
        long safeBlockHeight = bestBlock.height - this.safeBlockConfirms;
        logger.info("[USDT] find available accounts with most money: safeBlockHeight: {}, currency: {}", safeBlockHeight, currency);
        // Up to 20 idle accounts with a positive index, a balance of at least 1 and a balance
        // confirmed at or below the safe height, largest first. These are the sweep candidates.
        List<SyncAccount> top = getBlockChainHandler().query(db -> //
                db.from(SyncAccount.class) //
                        .where("currency = ? AND blockHeight <= ? AND balance >= ? AND syncing = ? AND bipIndex > ?",
                                currency, safeBlockHeight, BigDecimal.ONE, false, 0) //
                        .orderBy("balance").desc() //
                        .limit(20) //
                        .list());

        if (!top.isEmpty()) {
            // Fee for one input and one output at the rate of the last 20 addressCurrency blocks.
            // A UTXO must hold this plus SMALL_UTXO to pay for a sweep.
            double feePerByte = getBlockChainHandler().getFeeByRecentBlocks(this.addressCurrency, 20).doubleValue();
            double fee = UtxoService.reasonableFee(feePerByte, 1, 1);
            BigDecimal minAmount = new BigDecimal(fee).add(SMALL_UTXO);
            List<SyncAccount> sendUtxoToAccounts = new ArrayList<>();
            List<SyncAccount> collectFromAccounts = new ArrayList<>();
            for (SyncAccount account : top) {
                // Only the 20 newest qualifying UTXOs of each account are checked.
                List<SyncUTXO> utxos = getBlockChainHandler().query(db -> //
                        db.from(SyncUTXO.class) //
                                .where("address = ? AND currency = ? AND amount >= ? AND used = ?", account.address,
                                        this.addressCurrency, minAmount, false) //
                                .orderBy("blockHeight").desc() //
                                .limit(20) //
                                .list());
                // An account with no UTXO large enough is sent one. An account whose large-enough
                // UTXOs are all newer than the safe height is neither funded nor swept this round.
                if (utxos.size() == 0) {
                    sendUtxoToAccounts.add(account);
                } else {
                    if (existLowerSafeHeight(safeBlockHeight, utxos)) {
                        collectFromAccounts.add(account);
                    }
                }
            }

            if (!sendUtxoToAccounts.isEmpty()) {
                List<InternalWithdrawRequest> internalBtcRequests = new ArrayList<>();
                for (SyncAccount acct : sendUtxoToAccounts) {
                    InternalWithdrawRequest internalBtcReq = new InternalWithdrawRequest();
                    internalBtcReq.encryptedToAddress = EncryptService.encrypt(acct.address);
                    // Each top-up is twice the one-input fee plus SMALL_UTXO; a fee of 0.0001
                    // gives 0.00020546.
                    internalBtcReq.amount = new BigDecimal(fee * 2).add(SMALL_UTXO);
                    internalBtcReq.currency = this.addressCurrency;
                    internalBtcReq.status = SyncWithdrawStatus.SYNCED;
                    internalBtcReq.errorCode = "";
                    internalBtcReq.errorMessage = "";
                    internalBtcReq.tx = "";
                    internalBtcRequests.add(internalBtcReq);
                }
                logger.info("[USDT] start send btc to internalRequests: {}", internalBtcRequests);
                // Accounts are flagged syncing only after the funding transaction was signed and
                // stored. The query above then skips them until updateAccountBalance clears the
                // flag.
                if (processInternalTransBtc(safeBlockHeight, this.addressCurrency, internalBtcRequests)) {
                    for (SyncAccount acct : sendUtxoToAccounts) {
                        acct.syncing = true;
                        getBlockChainHandler().update(acct);
                    }
                }
            }
            if (!collectFromAccounts.isEmpty()) {
                // Each sweep moves the whole balance read by the query above. An exception from
                // processInternalTransUsdt leaves this method, so the remaining sweeps and all
                // withdrawals wait for the next call.
                collectFromAccounts.forEach(fromAcct -> {
                    logger.info("[USDT] start collect account: {}", fromAcct);
                    processInternalTransUsdt(bestBlock, currency, fromAcct.address, fromAcct.balance);
                });
            }
        }

        if (requests.isEmpty()) {
            return;
        }
        // Sorts the caller's list in place, largest amount first, so big requests reach the
        // index-0 balance and UTXOs first. The returned booleans are ignored, and an unpaid
        // request is left unchanged for the next call.
        Collections.sort(requests, (r1, r2) -> r2.amount.compareTo(r1.amount));
        for (SyncWithdrawRequest request : requests) {
            processWithdrawRequest(bestBlock, currency, request);
        }
    }

    /**
     * Pays one withdrawal from the index-0 account using its smallest safe BTC UTXO that covers
     * fee plus SMALL_UTXO. Returns false, and the request is left as is, when that account is
     * syncing, holds less USDT than the request or has no such UTXO.
     */
    boolean processWithdrawRequest(SyncBlock bestBlock, String currency, SyncWithdrawRequest request) {
        logger.info("[USDT] start process {}...", request);
        long safeBlockHeight = bestBlock.height - this.safeBlockConfirms;
        // The account must have index 0, be idle, have its balance height strictly below the safe
        // height, and hold at least the request amount.
        SyncAccount zeroAccount = getBlockChainHandler().query(db -> //
                db.from(SyncAccount.class)) //
                        .where("bipindex = ? AND currency = ? AND syncing = ? AND blockHeight < ? AND balance >= ?", 0,
                                currency, false, safeBlockHeight, request.amount) //
                        .first();

        if (zeroAccount == null) {
            logger.info("[USDT] zeroAccount is null");
            return false;
        }

        double feePerByte = getBlockChainHandler().getFeeByRecentBlocks(this.addressCurrency, 20).doubleValue();
        double fee = UtxoService.reasonableFee(feePerByte, 1, 1);
        logger.info("[USDT] currency: {} feePerByte: {}, fee: {}", this.addressCurrency, feePerByte, fee);

        // Sorting by amount ascending with limit 1 picks the smallest UTXO that covers the fee,
        // which keeps larger UTXOs for later payments.
        List<SyncUTXO> zeroUtxos = getBlockChainHandler().query(db -> db.from(SyncUTXO.class) //
                .where("address = ? AND currency = ? AND blockHeight <= ? AND used = ? AND amount >= ?", zeroAccount.address,
                        this.addressCurrency, safeBlockHeight, false, new BigDecimal(fee).add(SMALL_UTXO)) //
                .orderBy("amount") //
                .limit(1) //
                .list());

        if (zeroUtxos.isEmpty()) {
            logger.info("[USDT] zero account have no available utxo, will start deposit utxo.");
            return false;
        }

        SyncUTXO targetUtxo = zeroUtxos.get(0);
        logger.info("[USDT] get fee per byte by recent blocks: {}", feePerByte);
        // Passing baseCurrency makes createTransaction count only SMALL_UTXO, not request.amount,
        // as the amount leaving the inputs.
        createTransaction(this.baseCurrency, feePerByte, Arrays.asList(targetUtxo), request);
        return true;
    }

    boolean processInternalTransUsdt(SyncBlock bestBlock, String currency, String fromAddress, BigDecimal amount) {
        long safeBlockHeight = bestBlock.height - this.safeBlockConfirms;
        // Re-read by address, so an account that is already syncing or has a balance height past
        // the safe height is not swept.
        SyncAccount fromAccount = getBlockChainHandler().query(db -> //
                db.from(SyncAccount.class)) //
                        .where("address = ? AND currency = ? AND syncing = ? AND blockHeight <= ?", fromAddress, currency,
                                false, safeBlockHeight) //
                        .first();

        if (fromAccount == null) {
            logger.info("[USDT] fromAccount is null");
            return false;
        }

        double feePerByte = getBlockChainHandler().getFeeByRecentBlocks(this.addressCurrency, 20).doubleValue();
        double fee = UtxoService.reasonableFee(feePerByte, 1, 1);
        logger.info("[USDT] currency: {} feePerByte: {}, fee: {}", this.addressCurrency, feePerByte, fee);

        List<SyncUTXO> fromUtxos = getBlockChainHandler().query(db -> db.from(SyncUTXO.class) //
                .where("address = ? AND currency = ? AND blockHeight <= ? AND used = ? AND amount >= ?", fromAccount.address,
                        this.addressCurrency, safeBlockHeight, false, new BigDecimal(fee).add(SMALL_UTXO)) //
                .orderBy("amount") //
                .limit(1) //
                .list());

        if (fromUtxos.isEmpty()) {
            logger.info("[USDT] internal zero account have no available utxo, will start deposit utxo.");
            return false;
        }

        SyncUTXO targetUtxo = fromUtxos.get(0);
        logger.info("[USDT] get fee per byte by recent blocks: {}", feePerByte);
        // The flag is stored before the cold wallet is called, so later rounds cannot pick the
        // same account for a second sweep.
        fromAccount.syncing = true;
        getBlockChainHandler().update(fromAccount);

        // The request sends the given amount to internalAddress.
        InternalWithdrawRequest internalUsdtRequest = createInternalWithdrawRequest(this.baseCurrency, this.internalAddress,
                amount);
        try {
            createInternalTransUsdt(this.baseCurrency, feePerByte, Arrays.asList(targetUtxo), internalUsdtRequest);
        } catch (RuntimeException e) {
            // no transaction was recorded, so the account is released for the next round:
            fromAccount.syncing = false;
            getBlockChainHandler().update(fromAccount);
            throw e;
        }
        return true;
    }

    boolean processInternalTransBtc(long safeBlockHeight, String currency, List<InternalWithdrawRequest> outputs) {
        double feePerByte = getBlockChainHandler().getFeeByRecentBlocks(this.addressCurrency, 20).doubleValue();
        logger.info("[USDT] depositUtxo get fee per byte by recent blocks: {}", feePerByte);

        // Inputs come only from internalAddress: up to its 20 largest unused UTXOs in the given
        // currency at or below the safe height.
        List<SyncUTXO> availableInputs = getBlockChainHandler().query(db -> db.from(SyncUTXO.class) //
                .where("address = ? AND currency = ? AND blockHeight <= ? AND used = ?", this.internalAddress, currency,
                        safeBlockHeight, false) //
                .orderBy("amount").desc() //
                .limit(20) //
                .list());
        logger.info("[USDT] currency: {}, safeBlockHeight: {}, depositUtxo availableInputs: {}", currency, safeBlockHeight,
                availableInputs.size());
        if (availableInputs.size() <= 0) {
            logger.warn("[USDT] depositUtxo no available utxos for internal: {}", this.internalAddress);
            return false;
        }
        // UtxoService picks inputs for all outputs at the fee rate. Null means these 20 are not
        // enough, and nothing is sent.
        List<SyncUTXO> utxos = UtxoService.findAvailableUTXOs(feePerByte, availableInputs, outputs);
        if (utxos != null) {
            logger.info("[USDT] depositUtxo utxos: {}", utxos.size());
            createInternalTransBtc(this.addressCurrency, feePerByte, utxos, outputs);
            return true;
        }
        logger.warn("[USDT] depositUtxo no satisfied utxos for internal: {}", this.internalAddress);
        return false;
    }

    /**
     * Before anything is signed, each UTXO is checked against the node. If the node reports no
     * unspent output for one, that UTXO alone is marked used and saved, and the exception stops
     * the whole transaction. Otherwise the UTXOs are turned into input maps in their given order.
     */
    private Object[] getInputArray(List<SyncUTXO> inputs) {
        inputs.forEach(utxo -> {
            logger.info("[USDT] check UTXO: {}#{}...", utxo.tx, utxo.outputIndex);
            BitcoinTxOut out = ((OmniRpcService) this.getRpcService()).rpcGetTxOut(utxo.tx, utxo.outputIndex);
            if (out == null) {
                logger.error(
                        "[SECURITY USDT] The utxo marked as unused but is already spent: {}, the system may have been compromised.",
                        utxo);
                utxo.used = true;
                getBlockChainHandler().update(utxo);
                throw new IllegalArgumentException("The utxo marked as unused but is already spent: " + utxo.tx + "#" + utxo.outputIndex);
            }
        });

        // Each entry carries the fields the signing call gets for one input, keyed as the cold
        // wallet request expects.
        return inputs.stream().map(utxo -> { //
            return MapUtil.of("addressIndex", utxo.bipIndex, // bip 32 index
                    "address", utxo.address, // bitcoin address
                    "txId", utxo.tx, "outputIndex", utxo.outputIndex, //
                    "scriptPubKey", utxo.scriptPubKey, //
                    "amount", utxo.amount);
        }).toArray();
    }

    /**
     * Builds a single-output user withdrawal, has it signed, and records it. The request must
     * still carry its encrypted target address and amount.
     */
    void createTransaction(String currency, double feePerByte, List<SyncUTXO> inputs, SyncWithdrawRequest request) {
        Object[] inputArray = getInputArray(inputs);
        Object[] outputArray = new Object[] { //
                MapUtil.of("address", EncryptService.decrypt(request.encryptedToAddress), //
                        "amount", request.amount) };
        Map<String, Object> map = MapUtil.of("inputs", inputArray, "outputs", outputArray);
        double totalInputs = UtxoService.sumOfUtxo(inputs);
        double totalOutputs = 0;
        // request.amount counts as leaving the inputs only for addressCurrency; for baseCurrency
        // only SMALL_UTXO does.
        if (currency.equals(this.baseCurrency)) {
            totalOutputs = SMALL_UTXO.doubleValue();
        } else if (currency.equals(this.addressCurrency)) {
            totalOutputs = request.amount.doubleValue();
        }
        // Fee for the actual number of inputs and one output.
        double fee = UtxoService.reasonableFee(feePerByte, inputs.size(), 1);
        logger.info("[USDT] createTransaction fee: {}, feePerByte: {}, totalOutputs: {}", fee, feePerByte, totalOutputs);
        // Rounded to 10 decimals to drop the error of the doubles, then truncated to 8 decimals
        // toward zero. For example, 0.001 - 0.00000546 - 0.0001 gives a change of 0.00089454.
        BigDecimal change = new BigDecimal(totalInputs - totalOutputs - fee).setScale(10, RoundingMode.HALF_UP)
                .setScale(8, RoundingMode.DOWN);
        // Change of SMALL_UTXO or less is not added as an output, so it stays with the fee;
        // 0.00000500 would be dropped.
        if (change.compareTo(SMALL_UTXO) > 0) {
            logger.info("[USDT] change signum: {}, {}", change.signum(), SMALL_UTXO.doubleValue());
            map.put("change", MapUtil.of("addressIndex", 0, "address", this.internalAddress, "amount", change));
        }
        // The cold wallet signs before the database is touched; the path is "/" followed by the
        // currency code.
        String tx = callColdWalletCreateTransaction("/" + currency, map);
        // One database transaction stores the WithdrawTx, links the request to it through wtx.id
        // (read after the save), and marks the inputs used, so the request and UTXO flags change
        // together. broadcasted stays false and the signed hash stays empty here.
        getBlockChainHandler().tx(() -> {
            WithdrawTx wtx = new WithdrawTx();
            wtx.currency = currency;
            wtx.internal = false;
            wtx.broadcasted = false;
            wtx.requestTxData = JsonUtil.writeJson(map);
            wtx.signedTxData = tx;
            wtx.signedTxHash = "";
            getBlockChainHandler().save(wtx);
            request.status = SyncWithdrawStatus.SIGNED;
            request.withdrawTxId = wtx.id;
            inputs.forEach(input -> {
                input.used = true;
            });
            getBlockChainHandler().update(request);
            getBlockChainHandler().update(inputs);
        });
    }

    /**
     * One transaction pays every top-up output. The per-account requests only supply outputs and
     * are not stored here; a single request, made with an empty address and a zero amount, stands
     * for the whole batch and becomes SIGNED.
     */
    void createInternalTransBtc(String currency, double feePerByte, List<SyncUTXO> inputs, List<InternalWithdrawRequest> requests) {
        InternalWithdrawRequest internalUsdtRequest = createInternalWithdrawRequest(this.baseCurrency, "", BigDecimal.ZERO);
        Object[] inputArray = getInputArray(inputs);

        Object[] outputArray = requests.stream().map(req -> {
            return MapUtil.of("address", EncryptService.decrypt(req.encryptedToAddress), //
                    "amount", req.amount);
        }).toArray();
        Map<String, Object> map = MapUtil.of("inputs", inputArray, "outputs", outputArray);
        double totalInputs = UtxoService.sumOfUtxo(inputs);
        double totalOutputs = UtxoService.sumOfWithdrawEntities(requests);
        double fee = UtxoService.reasonableFee(feePerByte, inputs.size(), requests.size());
        // Uses the same rounding as createTransaction.
        BigDecimal change = new BigDecimal(totalInputs - totalOutputs - fee).setScale(10, RoundingMode.HALF_UP)
                .setScale(8, RoundingMode.DOWN);
        // Unlike the other two builders, any positive change is kept. Inputs of 0.01, two outputs
        // of 0.00020546 and a fee of 0.0002 leave 0.00938908 of change for internalAddress.
        if (change.signum() > 0) {
            map.put("change", MapUtil.of("addressIndex", 0, "address", this.internalAddress, "amount", change));
        }
        String tx = callColdWalletCreateTransaction("/" + currency, map);
        getBlockChainHandler().tx(() -> {
            WithdrawTx wtx = new WithdrawTx();
            wtx.currency = currency;
            wtx.internal = true;
            wtx.broadcasted = false;
            wtx.requestTxData = JsonUtil.writeJson(map);
            wtx.signedTxData = tx;
            wtx.signedTxHash = "";
            getBlockChainHandler().save(wtx);
            internalUsdtRequest.status = SyncWithdrawStatus.SIGNED;
            internalUsdtRequest.withdrawTxId = wtx.id;
            inputs.forEach(input -> {
                input.used = true;
            });
            getBlockChainHandler().update(internalUsdtRequest);
            getBlockChainHandler().update(inputs);
        });
    }

    /**
     * The sweep path: it matches createTransaction except that the WithdrawTx is flagged internal
     * and the request is an InternalWithdrawRequest.
     */
    void createInternalTransUsdt(String currency, double feePerByte, List<SyncUTXO> inputs, InternalWithdrawRequest request) {
        Object[] inputArray = getInputArray(inputs);
        Object[] outputArray = new Object[] { //
                MapUtil.of("address", EncryptService.decrypt(request.encryptedToAddress), //
                        "amount", request.amount) };
        Map<String, Object> map = MapUtil.of("inputs", inputArray, "outputs", outputArray);
        double totalInputs = UtxoService.sumOfUtxo(inputs);
        double totalOutputs = 0;
        if (currency.equals(this.baseCurrency)) {
            totalOutputs = SMALL_UTXO.doubleValue();
        } else if (currency.equals(this.addressCurrency)) {
            totalOutputs = request.amount.doubleValue();
        }
        double fee = UtxoService.reasonableFee(feePerByte, inputs.size(), 1);
        logger.info("[USDT] createTransaction fee: {}, feePerByte: {}, totalOutputs: {}", fee, feePerByte, totalOutputs);
        BigDecimal change = new BigDecimal(totalInputs - totalOutputs - fee).setScale(10, RoundingMode.HALF_UP)
                .setScale(8, RoundingMode.DOWN);
        // Change at or below SMALL_UTXO is left out, as in createTransaction.
        if (change.compareTo(SMALL_UTXO) > 0) {
            logger.info("[USDT] change signum: {}, {}", change.signum(), SMALL_UTXO.doubleValue());
            map.put("change", MapUtil.of("addressIndex", 0, "address", this.internalAddress, "amount", change));
        }
        String tx = callColdWalletCreateTransaction("/" + currency, map);
        getBlockChainHandler().tx(() -> {
            WithdrawTx wtx = new WithdrawTx();
            wtx.currency = currency;
            wtx.internal = true;
            wtx.broadcasted = false;
            wtx.requestTxData = JsonUtil.writeJson(map);
            wtx.signedTxData = tx;
            wtx.signedTxHash = "";
            getBlockChainHandler().save(wtx);
            request.status = SyncWithdrawStatus.SIGNED;
            request.withdrawTxId = wtx.id;
            inputs.forEach(input -> {
                input.used = true;
            });
            getBlockChainHandler().update(request);
            getBlockChainHandler().update(inputs);
        });
    }

    /**
     * For each hash in the block's tx list that isInternalTx accepts, decodes the raw transaction
     * and refreshes the baseCurrency balance at every valid output. This clears syncing on
     * accounts that received top-ups or change.
     */
    private void updateAccountSyncStatus(OmniBlock block) {
        List<String> allTxs = block.tx;
        for (String txHash : allTxs) {
            if (isInternalTx(txHash)) {
                logger.info("[USDT] tx: {} exist internal tx.", txHash);
                String rawTx = this.usdtRpcService.rpcGetRawTransaction(txHash);
                BitcoinTransaction btcTx = this.usdtRpcService.rpcDecodeRawTransaction(rawTx);
                btcTx.vout.forEach(out -> {
                    if (out.isValidTxOut()) {
                        // Only the first address of each valid output is refreshed.
                        String address = out.scriptPubKey.addresses.get(0);
                        logger.info("[USDT] vout isValidTxOut address: {}", address);
                        updateAccountBalance(this.baseCurrency, block.getHeight(), block.getHash(), address);
                    } else {
                        logger.warn("[USDT] vout is not valid");
                    }
                });
            }
        }
    }

    /**
     * Replaces the stored balance with the node's current balance of the property for that
     * address, so repeating the call for the same address gives the same result. Both branches
     * leave syncing false, which frees accounts flagged during withdrawals and sweeps.
     */
    void updateAccountBalance(String currency, long blockHeight, String blockHash, String address) {
        SyncAccount account = getBlockChainHandler().query(db -> //
                db.from(SyncAccount.class) //
                        .where("address = ? AND currency = ?", address, currency) //
                        .first());

        // The node is queried before any write, so if the call throws, nothing is saved.
        OmniRpcService.OmniBalance targetBalance = this.usdtRpcService.rpcGetBalance(address, USDT_PROPERTY_ID);
        if (account == null) {
            logger.info("Update account not exist.");
            account = new SyncAccount();
            account.syncing = false;
            account.address = address;
            // A new row takes its index from getBipIndex, so later queries on bipIndex see it.
            account.bipIndex = getBipIndex(address);
            account.currency = currency;
            account.balance = targetBalance.balance;
            account.blockHeight = blockHeight;
            account.blockHash = blockHash;
            getBlockChainHandler().save(account);
        } else {
            account.syncing = false;
            account.balance = targetBalance.balance;
            account.blockHeight = blockHeight;
            account.blockHash = blockHash;
            account.updatedAt = System.currentTimeMillis();
            // Only existing rows get a version bump and a new updatedAt.
            account.version++;
            getBlockChainHandler().update(account);
        }
        logger.info("[USDT] account balance updated: {}", account);
    }

    /**
     * Returns the highest stored block for the currency; getBestHeight treats null as no block
     * stored.
     */
    SyncBlock getCurrentBlock(String currency) {
        return getBlockChainHandler().query(db -> //
        db.from(SyncBlock.class) //
                .where("currency = ?", currency) //
                .orderBy("height") //
                .desc() //
                .first());
    }
}
