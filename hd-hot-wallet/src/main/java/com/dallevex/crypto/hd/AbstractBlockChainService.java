/*
 * Runs a periodic job that keeps one blockchain's deposits, withdrawals and fees in step with an
 * exchange API, while subclasses supply RPC access, block processing and withdrawal signing. Each
 * run holds a lock that is shared with a startup address check. A run first tops up derived HD
 * addresses and sends pending deposit cancellations, then syncs stored blocks with the node,
 * rolling back any whose hash changed. Only after the sync succeeds does it report fees and
 * deposits, pull and sign withdrawals, broadcast them and report results. In memory it keeps the
 * highest derived BIP index and a bloom filter of known addresses.
 */
package com.dallevex.crypto.hd;

import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ApiSecurityException;
import com.dallevex.crypto.blockchain.VirtualDepositMessage;
import com.dallevex.crypto.blockchain.VirtualDepositResult;
import com.dallevex.crypto.blockchain.WithdrawRequestBean;
import com.dallevex.crypto.blockchain.WithdrawResultBean;
import com.dallevex.crypto.blockchain.WithdrawTxFeeBean;
import com.dallevex.crypto.blockchain.hd.address.AbstractAddressGenerator;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.enums.DepositStatus;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.DepositRequest;
import com.dallevex.crypto.hd.model.HDHotWalletAddress;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.hd.model.WithdrawTxFee;
import com.dallevex.crypto.service.AbstractService;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Sync deposits and withdraws to API endpoint.
 */
public abstract class AbstractBlockChainService extends AbstractService {

    /**
     * Client for the exchange API; every deposit, fee and withdraw report goes through it.
     */
    @Autowired
    @Qualifier("EX_REST_CLIENT")
    protected RestClient apiClient;

    /**
     * Client for the cold wallet service, used only by callColdWalletCreateTransaction to have
     * transactions built.
     */
    @Autowired
    @Qualifier("HD_COLD_REST_CLIENT")
    protected RestClient coldWalletClient;

    /**
     * Seconds a signed withdraw may keep failing to broadcast before it is set to MANUAL; the
     * default of 3600 gives a limit of 3,600,000 ms.
     */
    @Value("${crypto.wallet.withdraw.process-timeout:3600}")
    protected int processTimeoutInSeconds = 3600;

    @Autowired
    private BlockChainHandler blockChainHandler;

    /**
     * Chain whose blocks, fees and internal address this service handles.
     */
    public final String baseCurrency;
    /**
     * Currency that derived HD addresses are stored and looked up under; addresses are saved to
     * the database only when it equals baseCurrency.
     */
    public final String addressCurrency;
    /**
     * Currencies whose deposits and withdraws are handled on this chain; each withdraw and deposit
     * step loops over them in list order.
     */
    public final List<String> supportedCurrencies;

    /**
     * Derives the public address for a BIP index and rechecks stored addresses against that
     * derivation.
     */
    protected final AbstractAddressGenerator addressGenerator;
    /**
     * Address derived at BIP index 0, computed once in the constructor; getBipIndex maps it to 0
     * without a database or bloom filter lookup.
     */
    protected final String internalAddress;
    /**
     * Holds every address passed through addToBloomFilter, so most unknown addresses are rejected
     * in getBipIndex without a database query.
     */
    private final AddressBloomFilter bloomFilter;

    /**
     * Highest BIP index derived so far; the startup check sets it from the database and
     * doGenerateNewHDAddresses raises it in steps of 100, both while holding lock.
     */
    private transient int maxBipIndex = 0;

    /**
     * Serializes scheduled runs with each other and with the startup address check, so that
     * maxBipIndex, the bloom filter and database rows are not touched by two runs at once.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The method only starts a thread and returns, so the 10-second delay counts from thread
     * start, not from job end; overlap is prevented by the lock instead.
     */
    @Scheduled(fixedDelay = 10000, initialDelay = 30000)
    public final void scheduled() {
        new Thread(() -> {
            try {
                // Waits at most one second for the lock, then skips this run, so a slow run or the
                // startup check is never queued behind.
                if (lock.tryLock(1, TimeUnit.SECONDS)) {
                    try {
                        logger.info("[{}] start schedule job.", baseCurrency);
                        // Runs before the block sync so that addresses seen in new blocks can
                        // already be found through the bloom filter.
                        doGenerateNewHDAddresses();
                        doSendCancelDeposit();
                        // When the chain can't be synced (RPC error or node behind), the later
                        // steps are skipped; the finally block still releases the lock.
                        if (!doSynchronizeBlock()) {
                            return;
                        }
                        doSendWithdrawTxFee();
                        doSendDepositMessages();
                        doSyncWithdrawRequests();
                        doSignWithdrawRequests();
                        doBroadcastWithdrawRequests();
                        doSendWithdrawMessages();
                        logger.info("[{}] end schedule job.", baseCurrency);
                    } catch (Exception e) {
                        // Any exception from a step ends the run at that step; the remaining steps
                        // wait for the next run.
                        logger.error("[" + baseCurrency + "] Exception when run block chain: " + e.getMessage(), e);
                    } finally {
                        lock.unlock();
                    }
                    return;
                } else {
                    logger.info("[{}] skip schedule job for schedule job is still running.", baseCurrency);
                }
            } catch (InterruptedException e) {
                // ignore lock interrupted
                logger.warn("[" + baseCurrency + "] InterruptedException when run scheduled job.", e);
            }
        }).start();
        new Thread().start();
    }

    /**
     * Subclass constructors pass the generator and currencies; the generator must be non-null
     * because index 0 is derived here at once.
     */
    protected AbstractBlockChainService(AbstractAddressGenerator addressGenerator, String baseCurrency, String addressCurrency,
            List<String> supportedCurrencies) {
        this.baseCurrency = baseCurrency;
        this.addressCurrency = addressCurrency;
        this.supportedCurrencies = supportedCurrencies;

        this.addressGenerator = addressGenerator;
        this.internalAddress = this.addressGenerator.derivePublicAddress(0);

        this.bloomFilter = new AddressBloomFilter();
        logger.info("[{}] init {}, supported currencies={}, internal address={}", this.baseCurrency, this.getClass().getSimpleName(),
                String.join(", ", this.supportedCurrencies), this.internalAddress);
    }

    @PostConstruct
    public void checkHDAddressesOnStartup() {
        // check:
        logger.info("[{}] start check HD addresses...", addressCurrency);
        // The check runs on its own thread so bean startup is not held up, while lock.lock() (not
        // tryLock) makes scheduled runs skip until it ends.
        new Thread(() -> {
            lock.lock(); // block scheduled thread
            try {
                checkHDAddressesInDatabase();
            } catch (ApiSecurityException e) {
                logger.error("[COMPROMISED] ERROR when check " + addressCurrency + " address. Your system may have been compromised.", e);
                // A derived-address mismatch signals stored addresses that don't match the key, so
                // the process stops with status 1 instead of using them.
                System.exit(1);
            } catch (Exception e) {
                logger.error("ERROR when check " + addressCurrency + " address.", e);
                // Any other failure in the check also stops the process with status 1, because
                // maxBipIndex and the bloom filter would be incomplete.
                System.exit(1);
            } finally {
                lock.unlock();
            }
        }).start();
    }

    /**
     * Reads stored addresses in pages of 1000 starting at index 0, rechecks each against its
     * derivation, and adds them to the bloom filter. It takes the last element of a page as the
     * highest index, so it relies on getHotWalletAddresses returning rows in ascending bipIndex
     * order. With an empty table maxBipIndex stays 0.
     */
    final void checkHDAddressesInDatabase() {
        int fromBipIndex = 0;
        for (;;) {
            logger.info("[HDHotWallet] check {} hd addresses from {}...", addressCurrency, fromBipIndex);
            // Example: if the first page ends at index 1000, the next query starts at 1001.
            List<HDHotWalletAddress> list = getBlockChainHandler().getHotWalletAddresses(addressCurrency, fromBipIndex, 1000);
            // An empty page ends the scan; it is the only way out of the loop.
            if (list.isEmpty()) {
                logger.info("[HDHotWallet] check {} hd addresses ok.", addressCurrency);
                return;
            }
            list.forEach((addr) -> {
                // Throws on the first address that does not match its derivation, which aborts the
                // whole startup check.
                addressGenerator.checkDerivedAddress(addr.bipIndex, addr.address);
            });
            addToBloomFilter(list);
            maxBipIndex = list.get(list.size() - 1).bipIndex;
            fromBipIndex = maxBipIndex + 1; // next
            logger.info("[HDHotWallet] check {} {} addresses ok, max bip index = {}.", list.size(), addressCurrency, maxBipIndex);
        }
    }

    protected BlockChainHandler getBlockChainHandler() {
        return blockChainHandler;
    }

    protected abstract AbstractRpcService getRpcService();

    // check deposit request ///////////////////////////////////////////////////

    /**
     * check if deposit request is valid and similar, then create one.
     */
    public final DepositRequest createDepositRequest(String currency, boolean shouldAudit, long blockHeight, String blockHash, String address, String uniqueId, BigDecimal amount) {
        logger.info("[Deposit] create {} deposit request: block: {}, {}, address = {}, uniqueId = {}, amount = {}", currency, blockHeight, blockHash, address, uniqueId, amount);
        // check:
        HDHotWalletAddress hdAddress = getBlockChainHandler().getHotWalletAddressByAddress(address);
        if (hdAddress == null) {
            // error:
            logger.error("Failed query from hd address: {}", address);
            throw new RuntimeException("Error when query hd address: " + address);
        }
        // add deposit tx:
        DepositRequest req = new DepositRequest();
        req.currency = currency;
        req.bipIndex = hdAddress.bipIndex;
        req.shouldAudit = shouldAudit;
        // The address is stored only encrypted, tied to its BIP index as reference id.
        req.encryptedToAddress = EncryptService.encryptWithRefId(hdAddress.bipIndex, address);
        req.blockHash = blockHash;
        req.blockHeight = blockHeight;
        req.status = DepositStatus.PENDING;
        req.uniqueId = uniqueId;
        req.amount = amount;
        // exist ?
        DepositRequest exist = getBlockChainHandler().query((db) -> db.from(DepositRequest.class).where("uniqueId = ?", uniqueId).first());
        if (exist != null) {
            // Relies on DepositRequest.equals to compare the stored request with the new one.
            if (exist.equals(req)) {
                logger.warn("Deposit request already saved.");
                if (exist.status == DepositStatus.PENDING) {
                    return exist;
                }
                if (exist.status == DepositStatus.NEED_CANCEL || exist.status == DepositStatus.CANCELLED) {
                    logger.warn("Deposit request was cancelled but became mainnet again!");
                    // Re-pending lets doSendDepositMessages report the deposit to the API again on
                    // a later run.
                    exist.status = DepositStatus.PENDING;
                    getBlockChainHandler().update(exist);
                    return exist;
                }
            }
            logger.error("Inconsistent deposit request for uniqueId: {}", uniqueId);
            throw new RuntimeException("Inconsistent deposit request.");
        }
        getBlockChainHandler().save(req);
        return req;
    }

    /**
     * Number of blocks a fee must be below the current height before doSendWithdrawTxFee reports
     * it.
     */
    protected abstract long getSafeBlockConfirms();

    /**
     * Height and hash used as the first stored block when no block exists yet for baseCurrency.
     */
    protected abstract long getStartBlockHeight();

    protected abstract String getStartBlockHash();

    /**
     * Posts the body to the given cold wallet path and returns the "tx" entry of the string map it
     * answers with.
     */
    protected final String callColdWalletCreateTransaction(String path, Map<String, Object> body) {
        Map<String, String> result = coldWalletClient.post(JsonUtil.TYPE_MAP_STRING_STRING, path, body);
        String tx = result.get("tx");
        logger.info("[ColdWallet] path: {}, tx created: {}", path, tx);
        return tx;
    }

    // create withdraw tx for fee //////////////////////////////////////////////

    protected abstract SyncBlock processBlock(BlockData block);

    /**
     * Saves a fee record once per uniqueId; a second call with the same uniqueId returns the
     * stored record unchanged and ignores the new values. New records start as WITHDRAWED, the
     * status doSendWithdrawTxFee looks for.
     */
    protected final WithdrawTxFee createTxFee(String feeCurrency, String blockHash, long blockHeight, String uniqueId, String tx, BigDecimal txFee) {
        WithdrawTxFee wtf = getBlockChainHandler().query((db) -> db.from(WithdrawTxFee.class).where("uniqueId = ?", uniqueId).first());
        if (wtf != null) {
            logger.info("[{}] WithdrawTxFee {} already saved.", baseCurrency, wtf);
            return wtf;
        }
        wtf = new WithdrawTxFee();
        wtf.status = WithdrawTxFee.WithdrawTxFeeStatus.WITHDRAWED;
        wtf.currency = baseCurrency;
        wtf.feeCurrency = feeCurrency;
        wtf.feeAmount = txFee;
        wtf.blockHash = blockHash;
        wtf.blockHeight = blockHeight;
        wtf.uniqueId = uniqueId;
        wtf.tx = tx;
        getBlockChainHandler().save(wtf);
        logger.info("[{}] WithdrawTxFee {} saved ok.", baseCurrency, wtf);
        return wtf;
    }

    /**
     * Removes every fee recorded in the rolled-back block, matched by block hash, so it is never
     * reported.
     */
    final void deleteTxFeeWhenRollbackBlock(SyncBlock block) {
        List<WithdrawTxFee> list = getBlockChainHandler().query((db) -> {
            return db.from(WithdrawTxFee.class).where("blockHash = ?", block.hash).list();
        });
        getBlockChainHandler().remove(list);
    }

    /**
     * Reports matured fees to the API, newest id first and at most 100 per run, marking each
     * SYNCED once the API accepts it. Requires a stored current block, so it is only called after
     * doSynchronizeBlock succeeds.
     */
    final void doSendWithdrawTxFee() {
        logger.info("[{}] send withdraw tx fee to api...", baseCurrency);
        SyncBlock currentBlock = getBlockChainHandler().getCurrentBlock(baseCurrency);
        // Example: current height 1000 with 12 safe confirms gives 988, so only fees from blocks
        // up to 987 are reported.
        long safeBlockHeight = currentBlock.height - getSafeBlockConfirms();
        List<WithdrawTxFee> txFees = getBlockChainHandler().query((db) -> {
            return db.from(WithdrawTxFee.class).where("currency = ? AND blockHeight < ? AND status = ?", baseCurrency, safeBlockHeight, WithdrawTxFee.WithdrawTxFeeStatus.WITHDRAWED).orderBy("id").desc()
                    .limit(100).list();
        });
        logger.info("[{}] sync {} withdraw tx fees to api...", baseCurrency, txFees.size());
        // An API exception stops this loop and leaves the remaining fees WITHDRAWED, so they are
        // retried on the next run; so is a fee the API answers with result false.
        txFees.forEach((wtf) -> {
            if (this.apiSyncWithdrawTxFee(wtf)) {
                wtf.status = WithdrawTxFee.WithdrawTxFeeStatus.SYNCED;
                getBlockChainHandler().update(wtf);
            }
        });
    }

    /**
     * Hook for subclasses to undo their own records of a block; it runs before the block row is
     * deleted.
     */
    protected abstract void rollbackRelativeEntities(SyncBlock block);

    /**
     * Undoes one stored block whose hash no longer matches the node: its PENDING and DEPOSITED
     * deposits are marked cancelled with the flag set to false, its fees and subclass entities are
     * removed, and the block itself is removed last. Deposits already cancelled or in other states
     * are left as they are.
     */
    final void rollbackBlock(SyncBlock block) {
        logger.warn("[{}] will rollback block: {}...", baseCurrency, block);
        List<DepositRequest> deposits = getBlockChainHandler().getDepositRequests(block);
        logger.warn("[{}] {} deposit requests found in block {}.", baseCurrency, deposits.size(), block.hash);
        // check undeposit:
        deposits.stream().filter((deposit) -> deposit.status == DepositStatus.PENDING || deposit.status == DepositStatus.DEPOSITED)
                .forEach((dep) -> getBlockChainHandler().setDepositRequestCancelled(dep, false));
        // delete tx for fee:
        deleteTxFeeWhenRollbackBlock(block);
        // check other relative entities:
        rollbackRelativeEntities(block);
        // delete block:
        logger.warn("[{}] will delete block in database: {}...", baseCurrency, block);
        getBlockChainHandler().remove(block);
    }

    /**
     * Builds and saves the SyncBlock that becomes the current block for baseCurrency.
     */
    protected final SyncBlock saveBlock(long height, String hash, double blockFee) {
        SyncBlock block = new SyncBlock();
        block.currency = baseCurrency;
        block.hash = hash;
        block.height = height;
        // new BigDecimal(double) keeps the exact binary value, which is then cut to 18 places; 0.1
        // becomes 0.100000000000000005.
        block.fee = new BigDecimal(blockFee).setScale(18, RoundingMode.DOWN);
        getBlockChainHandler().save(block);
        return block;
    }

    protected final boolean isInternalAddress(String address) {
        return internalAddress.equals(address);
    }

    /**
     * Two passes per supported currency. First it fetches the API's withdraw list and saves, as
     * SYNCED, each one whose withdrawRequestId is not already stored. Then it asks the API to
     * start each SYNCED request, moving it to PENDING on a true result.
     */
    final void doSyncWithdrawRequests() {
        for (String currency : supportedCurrencies) {
            logger.info("[Withdraw] start sync {} withdraw requests...", currency);
            Map<String, List<WithdrawRequestBean>> map = apiClient.get(TypeReferences.TYPE_WITHDRAWS, "/wallet/withdraws", MapUtil.of("currency", currency));
            List<WithdrawRequestBean> list = map.get("requests");
            List<SyncWithdrawRequest> withdraws = list.stream().map((bean) -> {
                SyncWithdrawRequest r = new SyncWithdrawRequest();
                r.withdrawRequestId = bean.id;
                r.currency = bean.currency;
                r.amount = bean.amount;
                r.encryptedToAddress = bean.encryptedToAddress;
                r.withdrawFee = bean.withdrawFee;
                r.status = SyncWithdrawStatus.SYNCED;
                r.errorMessage = "";
                r.errorCode = "";
                r.tx = "";
                return r;
            }).filter((req) -> {
                SyncWithdrawRequest exist = getBlockChainHandler().query((db) -> db.from(SyncWithdrawRequest.class).where("withdrawRequestId = ?", req.withdrawRequestId).first());
                return exist == null;
            }).collect(Collectors.toList());
            // Saves the new rows in one call, also when the list is empty.
            getBlockChainHandler().save(withdraws);
            logger.info("[Withdraw] {} withdraw requests synced.", withdraws.size());
        }
        // set SYNCED requests to pending on full node:
        for (String currency : supportedCurrencies) {
            logger.info("[{}] start process {} withdraw requests...", baseCurrency, currency);
            List<SyncWithdrawRequest> withdraws = getBlockChainHandler().query((db) -> {
                return db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ?", currency, SyncWithdrawStatus.SYNCED).list();
            });
            logger.info("[{}] got {} {} withdraw requests.", baseCurrency, withdraws.size(), currency);
            List<SyncWithdrawRequest> toBeDeleted = new ArrayList<>();
            withdraws.forEach((withdraw) -> {
                logger.info("[{}] check {}...", baseCurrency, withdraw);
                try {
                    // call API-set to process:
                    Map<String, Boolean> map = apiClient.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, String.format("/wallet/withdraws/%s/process", withdraw.withdrawRequestId), null);
                    // A missing or false result leaves the request SYNCED, so it is asked again on
                    // the next run.
                    if (Boolean.TRUE.equals(map.get("result"))) {
                        // API set to process ok:
                        withdraw.status = SyncWithdrawStatus.PENDING;
                        getBlockChainHandler().update(withdraw);
                        logger.info("[Withdraw] SyncWithdrawRequest (withdrawRequestId = {}) is marked as PENDING.", withdraw.withdrawRequestId);
                    }
                } catch (ApiException e) {
                    // withdraw is not processed?
                    logger.warn("[Withdraw] API set withdraw {} as process failed.", withdraw.withdrawRequestId);
                    // Rows the API refuses with an ApiException are deleted, so if the API lists
                    // that withdraw again later it is re-synced as a new SYNCED row.
                    toBeDeleted.add(withdraw);
                } catch (Exception e) {
                    // Other errors keep the row SYNCED for a retry on the next run.
                    logger.warn("[Withdraw] Unexpected error when call API-set to process", e);
                }
            });
            if (!toBeDeleted.isEmpty()) {
                logger.warn("[Withdraw] remove {} SyncWithdrawRequest(s) because API-set to process failed.", toBeDeleted.size());
                getBlockChainHandler().remove(toBeDeleted);
            }
        }
    }

    /**
     * Reports final withdraw results to the API: BROADCASTED requests as successes with their tx
     * hash, ERROR requests as failures with code and message. apiSynced is set only after the post
     * returns, so a failed post leaves the row to be sent again and ends the scheduled run by
     * propagating.
     */
    final void doSendWithdrawMessages() {
        // BROADCASTED:
        for (String currency : supportedCurrencies) {
            List<SyncWithdrawRequest> withdraws = getBlockChainHandler().query((db) -> {
                return db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ? AND apiSynced = ?", currency, SyncWithdrawStatus.BROADCASTED, false).list();
            });
            logger.info("[Withdraw] will send {} {} broadcasted withdraw requests to API...", withdraws.size(), currency);
            for (SyncWithdrawRequest withdraw : withdraws) {
                logger.info("[Withdraw] will send API with withdraw: {}...", withdraw);
                WithdrawResultBean bean = new WithdrawResultBean();
                bean.success = true;
                bean.encryptedToAddress = withdraw.encryptedToAddress;
                WithdrawTx wtx = getBlockChainHandler().query((db) -> db.get(WithdrawTx.class, withdraw.withdrawTxId));
                // The reported tx comes from the linked WithdrawTx, looked up by withdrawTxId.
                bean.tx = wtx.signedTxHash;
                // call API:
                apiClient.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, String.format("/wallet/withdraws/%s/result", withdraw.withdrawRequestId), bean);
                // mark as sent:
                withdraw.apiSynced = true;
                getBlockChainHandler().update(withdraw);
            }
        }
        // ERROR:
        for (String currency : supportedCurrencies) {
            List<SyncWithdrawRequest> withdraws = getBlockChainHandler().query((db) -> {
                return db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ? AND apiSynced = ?", currency, SyncWithdrawStatus.ERROR, false).list();
            });
            logger.info("[Withdraw] will send {} {} error withdraw requests to API...", withdraws.size(), currency);
            for (SyncWithdrawRequest withdraw : withdraws) {
                logger.info("[Withdraw] will send API with withdraw: {}...", withdraw);
                WithdrawResultBean bean = new WithdrawResultBean();
                bean.success = false;
                bean.errorCode = withdraw.errorCode;
                bean.errorMessage = withdraw.errorMessage;
                // call API:
                apiClient.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, String.format("/wallet/withdraws/%s/result", withdraw.withdrawRequestId), bean);
                // mark as sent:
                withdraw.apiSynced = true;
                getBlockChainHandler().update(withdraw);
            }
        }
    }

    /**
     * Hands at most 10 PENDING requests per currency, oldest id first, to the subclass along with
     * the current block.
     */
    final void doSignWithdrawRequests() {
        SyncBlock currentBlock = getBlockChainHandler().getCurrentBlock(baseCurrency);
        for (String currency : supportedCurrencies) {
            List<SyncWithdrawRequest> withdraws = getBlockChainHandler().query((db) -> {
                return db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ?", currency, SyncWithdrawStatus.PENDING).orderBy("id").limit(10).list();
            });
            logger.info("[Withdraw] will process {} {} withdraw requests...", withdraws.size(), currency);
            processWithdrawRequests(currentBlock, currency, withdraws);
        }
    }

    /**
     * First broadcasts internal WithdrawTx rows not yet sent, then moves each SIGNED request to
     * BROADCASTED once its tx is on the node. A SIGNED request whose tx keeps failing stays SIGNED
     * and is retried each run until it is older than processTimeoutInSeconds.
     */
    final void doBroadcastWithdrawRequests() {
        for (String currency : supportedCurrencies) {
            // check withdrawtx:
            List<WithdrawTx> wtxs = getBlockChainHandler().query((db) -> {
                return db.from(WithdrawTx.class).where("currency = ? AND internal = ? AND broadcasted = ?", currency, true, false).list();
            });
            wtxs.forEach((wtx) -> {
                logger.info("[Withdraw] will broadcast internal tx {}...", wtx);
                if (broadcastTx(wtx)) {
                    logger.info("[Withdraw] internal tx {} broadcasted ok.", wtx);
                } else {
                    logger.warn("[Withdraw] internal tx {} broadcasted failed.", wtx);
                }
            });
            // check signed withdrawrequest not broadcasted:
            List<SyncWithdrawRequest> withdraws = getBlockChainHandler().query((db) -> {
                return db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ?", currency, SyncWithdrawStatus.SIGNED).list();
            });
            logger.info("[Withdraw] will broadcast {} {} withdraw requests to full node...", withdraws.size(), currency);
            for (SyncWithdrawRequest withdraw : withdraws) {
                logger.info("[Withdraw] will broadcast withdraw: {}...", withdraw);
                /** insert to full node: */
                WithdrawTx wtx = getBlockChainHandler().query((db) -> db.get(WithdrawTx.class, withdraw.withdrawTxId));
                // Already broadcast in an earlier pass or run, so only the request status and hash
                // are updated.
                if (wtx.broadcasted) {
                    // broadcasted:
                    withdraw.tx = wtx.signedTxHash;
                    withdraw.status = SyncWithdrawStatus.BROADCASTED;
                    getBlockChainHandler().update(withdraw);
                    continue;
                }
                // broadcast tx:
                if (broadcastTx(wtx)) {
                    // broadcast ok:
                    withdraw.tx = wtx.signedTxHash;
                    withdraw.status = SyncWithdrawStatus.BROADCASTED;
                    getBlockChainHandler().update(withdraw);
                    continue;
                }
                // check if too long?
                if ((System.currentTimeMillis() - wtx.createdAt) > (1000L * processTimeoutInSeconds)) {
                    // this withdraw is under processing for too long:
                    logger.error("[Withdraw] it takes too long to process this withdraw: {}, set manual...", wtx);
                    setWithdrawProcessedManual(withdraw);
                }
            }
        }
    }

    /**
     * Returns false when tryBroadcastTx gives null; on success it stores the returned hash and
     * sets broadcasted so neither loop sends the tx again.
     */
    boolean broadcastTx(WithdrawTx wtx) {
        String hash = tryBroadcastTx(wtx);
        if (hash == null) {
            // still error:
            logger.error("Unable to broadcast tx: {}", wtx);
            return false;
        }
        logger.info("[Withdraw] successfully broadcast tx: {}", hash);
        wtx.broadcasted = true;
        wtx.signedTxHash = hash; // actually not changed
        getBlockChainHandler().update(wtx);
        return true;
    }

    // withdraw ////////////////////////////////////////////////////////////////

    protected boolean isInternalTransfer(AbstractWithdrawRequest request) {
        return request instanceof InternalWithdrawRequest;
    }

    /**
     * A hash counts as internal only if a stored WithdrawTx with that signed hash is flagged
     * internal; unknown hashes return false.
     */
    protected boolean isInternalTx(String txHash) {
        WithdrawTx wt = blockChainHandler.query((db) -> db.from(WithdrawTx.class).where("signedTxHash = ?", txHash).first());
        logger.debug("[{}] isInternalWithdrawTx wt: {}", baseCurrency, wt);
        return wt != null && wt.internal;
    }

    /**
     * Subclasses may override; null must mean the broadcast failed, as broadcastTx relies on that.
     */
    protected String tryBroadcastTx(WithdrawTx wtx) {
        return getRpcService().rpcBroadcastTx(wtx.currency, wtx.signedTxData);
    }

    /**
     * MANUAL requests are picked up by none of the status queries in this class.
     */
    protected void setWithdrawProcessedManual(SyncWithdrawRequest request) {
        logger.info("[Withdraw] withdraw {} will be set as MANUAL...", request);
        request.status = SyncWithdrawStatus.MANUAL;
        getBlockChainHandler().update(request);
    }

    /**
     * Marks each given request ERROR with the same code and message, then updates them all in one
     * call; doSendWithdrawMessages later reports them to the API as failures.
     */
    protected void setWithdrawProcessedError(String errorCode, String errorMessage, SyncWithdrawRequest... requests) {
        for (SyncWithdrawRequest request : requests) {
            logger.info("[Withdraw] withdraw {} will be set as PROCESSED error: {}, {}.", request.withdrawRequestId, errorCode, errorMessage);
            request.status = SyncWithdrawStatus.ERROR;
            request.errorCode = errorCode;
            request.errorMessage = errorMessage;
        }
        getBlockChainHandler().update(requests);
    }

    protected abstract void processWithdrawRequests(SyncBlock currentBlock, String currency, List<SyncWithdrawRequest> withdraws);

    // hd address //////////////////////////////////////////////////////////////

    final void doGenerateNewHDAddresses() {
        // check:
        int shouldGenerateToMaxBip = apiGetMaxBipIndex() + 1000;
        logger.info("[HDAddress] from {} should generate new HD address to {} for {}...", baseCurrency, shouldGenerateToMaxBip, addressCurrency);
        // generate:
        while (maxBipIndex < shouldGenerateToMaxBip) {
            long ts = System.currentTimeMillis();
            List<HDHotWalletAddress> list = new ArrayList<>();
            int endIndex = maxBipIndex + 100;
            for (int i = maxBipIndex + 1; i <= endIndex; i++) {
                String address = addressGenerator.derivePublicAddress(i);
                HDHotWalletAddress addr = new HDHotWalletAddress();
                addr.address = address;
                addr.bipIndex = i;
                addr.currency = addressCurrency;
                // All addresses in one batch share the same creation time.
                addr.createdAt = ts;
                list.add(addr);
            }
            // save if currency == this currency:
            if (baseCurrency.equals(addressCurrency)) {
                getBlockChainHandler().save(list);
            }
            addToBloomFilter(list);
            maxBipIndex = endIndex;
            logger.info("[HDAddress] generated {} {} addresses. maxBipIndex = {}.", list.size(), addressCurrency, maxBipIndex);
        }
    }

    // scheduler ///////////////////////////////////////////////////////////////

    protected InternalWithdrawRequest createInternalWithdrawRequest(String currency, String toAddress, BigDecimal amount) {
        InternalWithdrawRequest r = new InternalWithdrawRequest();
        r.currency = currency;
        r.amount = amount;
        r.encryptedToAddress = EncryptService.encrypt(toAddress);
        r.status = SyncWithdrawStatus.PENDING;
        r.errorMessage = "";
        r.errorCode = "";
        r.tx = "";
        r.withdrawTxId = 0L;
        getBlockChainHandler().save(r);
        return r;
    }

    protected long getBestHeight() {
        return getRpcService().rpcGetBestBlockHeight();
    }

    /**
     * Returns true only when the stored chain reaches the node's best height. It first seeds a
     * start block if none is stored, then walks back from the current block, rolling back each one
     * whose hash differs from the node's, and finally fetches and processes blocks one by one up
     * to the best height. An empty hash from the RPC service marks a failed call.
     */
    final boolean doSynchronizeBlock() {
        logger.info("[{}] start check block...", baseCurrency);
        SyncBlock currentBlock = getBlockChainHandler().getCurrentBlock(baseCurrency);
        if (currentBlock == null) {
            // initial block:
            logger.warn("[{}] first time to check block chain. starts from {} / {}...", baseCurrency, getStartBlockHeight(), getStartBlockHash());
            currentBlock = saveBlock(getStartBlockHeight(), getStartBlockHash(), 0);
        }
        logger.info("[{}] current block is set to {} / {}.", baseCurrency, currentBlock.height, currentBlock.hash);
        // check if blockchain rollback:
        long bestHeight = getBestHeight();
        String actualHash;
        for (;;) {
            logger.info("[{}] check current block: {} / {}...", baseCurrency, currentBlock.height, currentBlock.hash);
            actualHash = getRpcService().rpcGetBlockHash(currentBlock.height);
            // An RPC failure ends the rollback check without rolling back, and the forward sync
            // then still proceeds from this block.
            if (actualHash.equals("")) {
                // error when rpc call:
                break;
            }
            if (currentBlock.hash.equals(actualHash)) {
                // right back to normal: ok.
                break;
            }
            // warning: best block rollback:
            logger.warn("[{}] current block {} hash changed: old = {}, new = {}. will rollback...", baseCurrency, currentBlock.height, currentBlock.hash, actualHash);
            rollbackBlock(currentBlock);
            // check prev block:
            currentBlock = getBlockChainHandler().getCurrentBlock(baseCurrency);
        }
        String bestHash = getRpcService().rpcGetBlockHash(bestHeight);
        if (bestHash.equals("")) {
            // error when rpc call:
            return false;
        }
        // ok: nothing changed:
        logger.info("[{}] check blockchain: currenct = {} / {}, best = {} / {}.", baseCurrency, currentBlock.height, currentBlock.hash, bestHeight, bestHash);
        // The node is behind what is already stored, so the run stops and waits for it to catch
        // up.
        if (currentBlock.height > bestHeight) {
            // bip node is lost of blockchain:
            logger.warn("[{}] current block height {} > best height {}, just wait...", baseCurrency, currentBlock.height, bestHeight);
            return false;
        }
        // One block per pass; example: current 100 and best 103 fetch and process blocks 101, 102
        // and 103.
        while (currentBlock.height < bestHeight) {
            // save this block:
            long nextHeight = currentBlock.height + 1;
            String nextHash = getRpcService().rpcGetBlockHash(nextHeight);
            logger.info("[{}] get next block: {} / {}", baseCurrency, nextHeight, nextHash);
            BlockData block = getRpcService().rpcGetBlock(nextHash);
            logger.info("[{}] process block {} / {}...", baseCurrency, block.getHeight(), block.getHash());
            // process block:
            currentBlock = processBlock(block);
        }
        // ok: we are synchronized:
        logger.info("[{}] best block {} / {} is synchronized.", baseCurrency, currentBlock.height, currentBlock.hash);
        return true;
    }

    /**
     * For each NEED_CANCEL deposit, tells the API to cancel it and then marks it cancelled with
     * the flag set to true; when apiRollbackDeposit returns false the row stays NEED_CANCEL for
     * the next run.
     */
    final void doSendCancelDeposit() {
        List<DepositRequest> deposits = getBlockChainHandler().query((db) -> db.from(DepositRequest.class).where("status = ?", DepositStatus.NEED_CANCEL).list());
        logger.info("[{}] will cancel {} deposits...", baseCurrency, deposits.size());
        deposits.forEach((request) -> {
            if (apiRollbackDeposit(request)) {
                getBlockChainHandler().setDepositRequestCancelled(request, true);
            }
        });
    }

    /**
     * Sends every PENDING deposit of the supported currencies with its confirm count; the API
     * decides when enough confirms exist, and only requests it reports as successful become
     * DEPOSITED. The rest stay PENDING and are sent again with a higher count on later runs.
     */
    final void doSendDepositMessages() {
        SyncBlock currentBlock = getBlockChainHandler().getCurrentBlock(baseCurrency);
        // send deposits:
        List<DepositRequest> deposits = getBlockChainHandler().query((db) -> {
            List<DepositRequest> requests = new ArrayList<>();
            supportedCurrencies.forEach((currency) -> {
                logger.info("[{}] get unconfirmed {} deposit requests...", baseCurrency, currency);
                List<DepositRequest> list = db.from(DepositRequest.class).where("currency=? AND status=?", currency, DepositStatus.PENDING).orderBy("id").orderBy("blockHeight").list();
                requests.addAll(list);
            });
            return requests;
        });
        logger.info("[{}] will send {} deposit requests...", baseCurrency, deposits.size());
        deposits.forEach((req) -> {
            if (apiSendDeposit(req, currentBlock.height)) {
                // confirmed:
                logger.info("[{}] deposit request was confirmed by API: {}.", baseCurrency, req);
                req.status = DepositStatus.DEPOSITED;
                getBlockChainHandler().update(req);
            }
        });
    }

    // call api ////////////////////////////////////////////////////////////////

    /**
     * send accepted deposit request to API, return true if OK.
     */
    final boolean apiSendDeposit(DepositRequest req, long bestBlockHeight) {
        logger.info("[Deposit] will send deposit request to API: {}...", req);
        VirtualDepositMessage msg = new VirtualDepositMessage();
        msg.action = VirtualDepositMessage.DepositAction.DEPOSIT;
        msg.confirms = (int) (bestBlockHeight - req.blockHeight);
        msg.amount = req.amount;
        msg.currency = req.currency;
        msg.uniqueId = req.uniqueId;
        msg.bipIndex = req.bipIndex;
        msg.shouldAudit = req.shouldAudit;
        msg.encryptedToAddress = req.encryptedToAddress;

        // retry 3 times:
        for (int i = 3; i >= 0; i--) {
            try {
                VirtualDepositResult result = apiClient.post(VirtualDepositResult.class, "/wallet/deposits", msg);
                logger.info("[Deposit] deposit result: {}", result);
                return result.success;
            } catch (Exception e) {
                logger.warn("[Deposit] error when send deposit request.", e);
                if (i > 0) {
                    logger.info("[Deposit] retry deposit...");
                }
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL message with up to four attempts on exceptions; it returns true as soon as
     * one post returns and false only when every attempt threw.
     */
    final boolean apiRollbackDeposit(DepositRequest req) {
        logger.warn("[{}] will rollback deposited request {}...", baseCurrency, req);
        VirtualDepositMessage msg = new VirtualDepositMessage();
        msg.action = VirtualDepositMessage.DepositAction.CANCEL;
        msg.amount = req.amount;
        msg.currency = req.currency;
        msg.uniqueId = req.uniqueId;
        msg.bipIndex = req.bipIndex;
        msg.encryptedToAddress = req.encryptedToAddress;

        // retry 3 times:
        for (int i = 3; i >= 0; i--) {
            try {
                VirtualDepositResult result = apiClient.post(VirtualDepositResult.class, "/wallet/deposits", msg);
                logger.info("[{}] undeposit result: {}", baseCurrency, result);
                return true;
            } catch (Exception e) {
                logger.warn("[Depoist] error when send undeposit request.", e);
                if (i > 0) {
                    logger.info("[Depoist] retry undeposit...");
                }
            }
        }
        return false;
    }

    /**
     * Posts the fee to the API and returns its "result" flag; exceptions propagate to
     * doSendWithdrawTxFee.
     */
    final boolean apiSyncWithdrawTxFee(WithdrawTxFee wtf) {
        logger.info("[{}] will sync {}...", baseCurrency, wtf);
        WithdrawTxFeeBean bean = new WithdrawTxFeeBean();
        bean.blockHash = wtf.blockHash;
        bean.blockHeight = wtf.blockHeight;
        bean.currency = wtf.currency;
        bean.feeCurrency = wtf.feeCurrency;
        bean.feeAmount = wtf.feeAmount;
        bean.tx = wtf.tx;
        bean.uniqueId = wtf.uniqueId;
        Map<String, Boolean> r = apiClient.post(JsonUtil.TYPE_MAP_STRING_BOOLEAN, "/wallet/withdraws/fee", bean);
        return r.get("result").booleanValue();
    }

    /**
     * Asks the API for the highest BIP index handed out for baseCurrency deposits;
     * doGenerateNewHDAddresses keeps derived addresses 1000 beyond it.
     */
    final int apiGetMaxBipIndex() {
        Map<String, Integer> r = apiClient.get(JsonUtil.TYPE_MAP_STRING_INTEGER, "/wallet/deposits/" + this.baseCurrency + "/addresses/maxIndex", null);
        return r.get("max").intValue();
    }

    // utils ///////////////////////////////////////////////////////////////////

    final void addToBloomFilter(List<HDHotWalletAddress> list) {
        list.forEach((addr) -> {
            this.bloomFilter.put(addr.address);
        });
        logger.info("[HDHotWallet] added {} {} addresses into bloom filter.", list.size(), baseCurrency);
    }

    /**
     * Maps an address to its BIP index: -1 for null, unknown or a bloom filter false positive, 0
     * for the internal address, and otherwise the stored index. A stored address is rechecked
     * against its derivation, and that check can throw.
     */
    protected int getBipIndex(String address) {
        if (address == null) {
            return -1;
        }
        if (isInternalAddress(address)) {
            // internal address:
            return 0;
        }
        // A negative answer from the bloom filter skips the database; a positive one must still be
        // confirmed there, since the filter can report addresses it never held.
        if (bloomFilter.mightContain(address)) {
            // check database:
            HDHotWalletAddress addr = getBlockChainHandler().getHotWalletAddressByAddress(address);
            if (addr == null) {
                // false positive:
                return -1;
            }
            // check address by private key:
            this.addressGenerator.checkDerivedAddress(addr.bipIndex, addr.address);
            return addr.bipIndex;
        }
        // not found:
        return -1;
    }
}
