package com.dallevex.crypto.hd.ethereum;

import com.dallevex.crypto.blockchain.hd.address.AbstractAddressGenerator;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.AbstractBlockChainService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcException;
import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncAccount;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.hd.util.BlockChainUtil;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.ByteUtil;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public abstract class EthereumBlockChainService extends AbstractBlockChainService {

	/**
	 * Input data of an ERC20 transfer call:
	 * 
	 * 0xa9059cbb + zero-padded to-address + value
	 */
	final static Pattern ERC20_TRANSFER_PATTERN = Pattern
			.compile("^0xa9059cbb0{24}([a-f0-9]{40})([a-f0-9]{64})$");

	// ERC20:
	Map<String, Currency> erc20addressMap;
	Map<String, Currency> erc20nameMap;

	protected EthereumBlockChainService(AbstractAddressGenerator addressGenerator, String baseCurrency, String addressCurrency) {
		super(addressGenerator, baseCurrency, addressCurrency, BlockChainUtil.getSupportedCurrenciesBy(baseCurrency));
	}

	@PostConstruct
	public void init() {
		final Map<String, Currency> addressMap = new HashMap<>();
		final Map<String, Currency> nameMap = new HashMap<>();
		// The base currency is left out, so each remaining supported currency is handled as an
		// ERC20 token.
		super.supportedCurrencies.stream().filter((currency) -> !currency.equals(baseCurrency)).map((s) -> {
			return Currency.valueOf(s);
		}).forEach((currency) -> {
			logger.info("[{}] found token issued: {}, decimals = {}, address = {}", baseCurrency, currency.getName(),
					currency.getTokenDecimals(), currency.getTokenContractAddress());
			addressMap.put(currency.getTokenContractAddress(), currency);
			nameMap.put(currency.getName(), currency);
		});
		// The fields are set only after both maps are complete.
		this.erc20addressMap = addressMap;
		this.erc20nameMap = nameMap;
	}

	protected EthereumRpcService getEthereumRpcService() {
		// The RPC service given to the base class must be an EthereumRpcService, or this cast
		// throws.
		return (EthereumRpcService) getRpcService();
	}

	/**
	 * Check tx receipt status.
	 * 
	 * @param tx
	 *            the ethereum transaction
	 * @param ercContractAddress
	 *            null if check ether transfer, or check ERC20 transfer tx of this contract address
	 * @return true if transaction receipt is ok
	 */
	boolean checkTransactionReceipt(EthereumTransaction tx, String ercContractAddress) {
		EthereumTransactionReceipt receipt = getEthereumRpcService().rpcGetTransactionReceipt(tx.hash);
		// A receipt status of 0 marks a reverted transaction. Nothing from it is counted.
		if (EthereumUtils.parseHex(receipt.status) == 0) {
			logger.warn("[{}] transaction {} receipt failed: status = 0", baseCurrency, tx.hash);
			return false;
		}
		// check logs for ERC20 transaction:
		if (ercContractAddress != null) {
			// A successful token transfer must have emitted at least one log.
			if (receipt.logs == null || receipt.logs.isEmpty()) {
				logger.warn("[{}] transaction {} for transfer ERC20 receipt failed: empty logs", baseCurrency, tx.hash);
				return false;
			}
			// Only logs[0] is checked, and its address must equal the contract address as an
			// exact, case-sensitive string.
			EthereumTransactionLog log = receipt.logs.get(0);
			if (log == null || !ercContractAddress.equals(log.address)) {
				logger.warn("[{}] transaction {} for transfer ERC20 receipt failed: logs[0].address not match!", baseCurrency, tx.hash);
				return false;
			}
		}
		logger.info("[{}] transaction {} receipt check ok.", baseCurrency, tx.hash);
		return true;
	}

	/**
	 * Parse ETH transfer from a transaction.
	 */
	EthereumTransfer tryParseEthTransfer(EthereumTransaction tx) {
		// value is in wei, 18 decimals:
		BigDecimal amount = EthereumUtils.hexToBigDecimal(tx.value, 18);
		// return new:
		return new EthereumTransfer(tx, baseCurrency, tx.from, super.getBipIndex(tx.from), tx.to, super.getBipIndex(tx.to), amount, null);
	}

	/**
	 * Try parse ERC20 'Transfer' method from a transaction.
	 * 
	 * @param tx
	 *            the transaction
	 * @return The ethereum transfer object if ERC20 transfer method found. Null if not found.
	 */
	EthereumTransfer tryParseErc20Transfer(EthereumTransaction tx) {
		// check contract address:
		Currency currency = erc20addressMap.get(tx.to);
		// The contract lookup is an exact string match on tx.to, so map keys must use the same
		// letter case the node returns.
		if (currency == null) {
			return null;
		}
		// check input data matches transfer call:
		String input = tx.input;
		if (input == null) {
			return null;
		}
		// The whole input must match: selector, 24 zero digits, a 40-digit address and a 64-digit
		// value, all lowercase hex. Any extra data or uppercase digit gives null.
		Matcher m = ERC20_TRANSFER_PATTERN.matcher(input);
		if (!m.matches()) {
			return null;
		}
		// try parse
		String address = "0x" + m.group(1);
		String value = m.group(2);
		// The 64-digit value is scaled by the token's decimals. For example, 0x...0f4240 (1000000)
		// with 6 decimals is 1.
		BigDecimal amount = EthereumUtils.hexToBigDecimal(value, currency.getTokenDecimals());
		// return new:
		return new EthereumTransfer(tx, currency.getName(), tx.from, super.getBipIndex(tx.from), address, super.getBipIndex(address), amount,
				currency.getTokenContractAddress());
	}

	@Override
	protected SyncBlock processBlock(BlockData block) {
		logger.info("[{}] process block {}, {}...", baseCurrency, block.getHeight(), block.getHash());
		EthereumBlock ethBlock = (EthereumBlock) block;
		// calculate recharge transfer or convert ERC20 token transfer txs:
		List<EthereumTransfer> transfers = ethBlock.transactions.stream().map((tx) -> {
			// check ether or ERC20 transfer only:
			if (tx.to == null || tx.from == null) {
				// A null to marks contract creation. Neither kind of transfer applies to it.
				return null;
			}
			// special handle ERC20 transfer:
			EthereumTransfer t = tryParseErc20Transfer(tx);
			// ERC20 is tried first. If parsing or its receipt check fails, the same tx is then
			// tried as an ether transfer.
			if (t != null && t.shouldProcessTransfer()) {
				if (checkTransactionReceipt(tx, t.contractAddress)) {
					return t;
				}
			}
			// special handle ether transfer:
			t = tryParseEthTransfer(tx);
			if (t != null && t.shouldProcessTransfer()) {
				if (checkTransactionReceipt(tx, null)) {
					return t;
				}
			}
			return null;
		}).filter((tx) -> {
			return tx != null;
		}).collect(Collectors.toList());
		//
		// process transfers...
		transfers.forEach((t) -> {
			// Ether transfers skip the balance-change check that token deposits go through.
			if (t.currency.equals(baseCurrency)) {
				processTransfer(block, t);
			} else {
				// erc20 transfer:
				if (erc20CheckDepositBalanceOnBlockChain(block, transfers, t)) {
					processTransfer(block, t);
				}
			}
		});
		double gasPriceInWei = 0;
		// The guard avoids dividing by zero for a block without transactions.
		if (ethBlock.transactions.size() > 0) {
			gasPriceInWei = ethBlock.transactions.stream().map((tx) -> {
				return EthereumUtils.hexToBigDecimal(tx.gasPrice, 0);
			}).mapToDouble((p) -> p.doubleValue()).sum() / ethBlock.transactions.size();
		}
		// The block's average gas price in wei is turned into ether. For example, txs at 10 and 30
		// gwei average 2e10 wei, which is 2e-8 ether. An empty block stores 0.
		double gasPriceInEther = gasPriceInWei / 1e18; // wei per ether
		// create sync block:
		return saveBlock(block.getHeight(), block.getHash(), gasPriceInEther);
	}

	/**
	 * Check balance on blockchain for ERC20 transfer. Safe way: change balance of accounts based on deposit requests.
	 * 
	 * @param block
	 *            the current block
	 * @param allTransfers
	 *            all transfers on this block
	 * @param t
	 *            current transfer
	 * @return true if balance of t.to is updated to blockchain, false if 'compromised'
	 */
	boolean erc20CheckDepositBalanceOnBlockChain(BlockData block, List<EthereumTransfer> allTransfers, EthereumTransfer t) {
		//
		// if sum of all transfers match previous balance and now balance, then accept, otherwise reject.
		if (isInternalTx(t.tx.hash)) {
			// Internal txs and transfers sent from our own addresses are accepted without the
			// balance-change check.
			return true; // internal tx. skip
		}
		if (t.fromIndex >= 0) {
			return true; // from is our own address. skip
		}
		List<EthereumTransfer> ercTransfers = allTransfers.stream().filter((tr) -> {
			// Only currency and to-address are compared, so every transfer of this token to this
			// address in the block is summed, whoever sent it.
			return tr.currency.equals(t.currency) && tr.to.equals(t.to);
		}).collect(Collectors.toList());
		// calculate delta balance from blockchain:
		BigDecimal currentBalance = getEthereumRpcService().rpcGetBalance(t.currency, t.to, block.getHeight());
		// Balances at height and height - 1 give the change caused by exactly this block.
		BigDecimal previousBalance = getEthereumRpcService().rpcGetBalance(t.currency, t.to, block.getHeight() - 1);
		BigDecimal actualTransferTotal = currentBalance.subtract(previousBalance);
		// calculate expected transfer total from a ERC20 contract:
		BigDecimal expectedTransferTotal = ercTransfers.stream().map((tr) -> {
			return tr.amount;
		}).reduce(BigDecimal.ZERO, (a, i) -> {
			return a.add(i);
		});
		// Accept when the on-chain balance change matches the sum of this block's parsed transfers
		// to the same address within DELTA. For example, transfers of 3 and 2 tokens and a balance
		// change from 10 to 15 give 5 - 5 = 0, which is accepted.
		if (actualTransferTotal.subtract(expectedTransferTotal).abs().compareTo(DELTA) <= 0) {
			return true;
		}
		// check another accept rule:
		if (ercTransfers.size() == 1) {
			logger.warn("[{}] fake deposit {} {} of tx {} found on block {} / {}.", baseCurrency, t.currency, t.amount, t.tx.hash, block.getHeight(),
					block.getHash());
			return false;
		}
		t.shouldAudit = true;
		return true;
	}

	// check ERC20 transfer only:
	final static BigDecimal DELTA = new BigDecimal("0.0001");

	@Override
	protected void rollbackRelativeEntities(SyncBlock block) {
		// just update balance to previous block:
		logger.info("[{}] will rollback sync accounts that were updated at block {} {}...", baseCurrency, block.height, block.hash);
		List<SyncAccount> accounts = getAccountsUpdatedInBlock(block);
		if (accounts.isEmpty()) {
			logger.info("[{}] no need to update sync accounts to previous block.", baseCurrency);
			return;
		}
		// Rollback resets every account touched by the block to its on-chain balance at the parent
		// height.
		long atHeight = block.height - 1;
		String atHash = getRpcService().rpcGetBlockHash(atHeight);
		// If the parent hash comes back empty, nothing is changed.
		if (atHash.equals("")) {
			return;
		}
		logger.info("[{}] will update {} sync accounts to previous block {}...", baseCurrency, accounts.size(), atHeight, atHash);
		// update balance:
		accounts.forEach((account) -> {
			BigDecimal balance = getEthereumRpcService().rpcGetBalance(account.currency, account.address, atHeight);
			// update:
			updateAccountBalance(account.currency, atHeight, atHash, account.address, balance);
		});
	}

	/**
	 * If compromised, fix balance...
	 * 
	 * @param account
	 *            sync account that its balance < expected
	 * @param actualBalance
	 *            the actual balance
	 */
	void fixBalance(EthereumContext ctx, SyncAccount account, BigDecimal actualBalance) {
		logger.error("[{} COMPROMISED] the sync-account {} has only {} {} than expected {}.", baseCurrency, account, account.currency, actualBalance,
				account.balance);
		// The balance is set to the chain value at the best block. With confirmations above zero,
		// that height is above the safe height, so the account is not picked again until later
		// blocks pass.
		account.balance = actualBalance;
		account.blockHash = ctx.bestBlockHash;
		account.blockHeight = ctx.bestBlockHeight;
		this.getBlockChainHandler().update(account);
	}

	/**
	 * Process a new transfer.
	 * 
	 * @param block
	 *            the block
	 * @param t
	 *            the transfer
	 */
	void processTransfer(BlockData block, EthereumTransfer t) {
		// our own transfer found:
		logger.info("[{}] new {} transfer found: bipFrom {} -> bipTo {}.", baseCurrency, t.currency, t.fromIndex, t.toIndex);
		// Deposits are created only for toIndex above zero. Index 0 still gets its balance
		// refreshed below.
		if (t.toIndex > 0) {
			if (isInternalTx(t.tx.hash)) {
				logger.info("[{}] internal transfer {} found: from {} {} to {} {}, amount = {}. skip deposit.", baseCurrency, t.tx.hash, t.fromIndex,
						t.from, t.toIndex, t.to, t.amount);
			} else {
				logger.info("[{}] new deposit transfer {} found: from {} {} to {} {}, amount={}...", baseCurrency, t.tx.hash, t.fromIndex, t.from,
						t.toIndex, t.to, t.amount);
				// The block hash is part of the id, so the same tx seen again in another block
				// after a reorg gets a separate deposit record.
				String uniqueId = String.format("%s#%s", block.getHash(), t.tx.hash);
				createDepositRequest(t.currency, t.shouldAudit, block.getHeight(), block.getHash(), t.to, uniqueId, t.amount);
			}
		}
		// update balance of accounts:
		if (t.toIndex >= 0) {
			logger.info("[{}] update {} account balance for to-address: {} {}...", baseCurrency, t.currency, t.toIndex, t.to);
			updateAccountBalance(t.currency, block.getHeight(), block.getHash(), t.to, getEthereumRpcService().rpcGetBalance(t.currency, t.to, block.getHeight()));
		}
		if (t.fromIndex >= 0) {
			logger.info("[{}] update {} account balance for from-address: {} {}...", baseCurrency, t.currency, t.fromIndex, t.from);
			updateAccountBalance(t.currency, block.getHeight(), block.getHash(), t.from,
					getEthereumRpcService().rpcGetBalance(t.currency, t.from, block.getHeight()));
			// for ERC20 transfer, the gas is paid by ether:
			if (!t.currency.equals(baseCurrency)) {
				// the transfer is transfer out. need to update ether balance as gas fee is deducted...
				logger.info("[{}] update account balance for from-address: {} {}...", baseCurrency, t.fromIndex, t.from);
				updateAccountBalance(baseCurrency, block.getHeight(), block.getHash(), t.from,
						getEthereumRpcService().rpcGetBalance(baseCurrency, t.from, block.getHeight()));
			}
			// update fee, the gas the transaction used at its price:
			BigDecimal fee = EthereumUtils.hexToBigDecimal(t.tx.gasPrice, 18)
					.multiply(EthereumUtils.hexToBigDecimal(getEthereumRpcService().rpcGetTransactionReceipt(t.tx.hash).gasUsed, 0));
			super.createTxFee(baseCurrency, block.getHash(), block.getHeight(), // block info
					block.getHash() + "#" + t.tx.hash, t.tx.hash, // record info
					fee);
		}
	}

	/**
	 * Check if tx exited on blockchain. If yes, NOT throw error.
	 * 
	 * @param wtx
	 *            the tx to broadcast
	 * @return tx hash or null if error
	 */
	@Override
	protected String tryBroadcastTx(WithdrawTx wtx) {
		String signedTxData = wtx.signedTxData;
		// tx data may start with '0x':
		if (signedTxData.startsWith("0x")) {
			// The hex decoder is given the digits only, so any 0x prefix is stripped first.
			signedTxData = signedTxData.substring(2);
		}
		byte[] txBytes = ByteUtil.fromHexString(signedTxData);
		// The Ethereum tx hash is keccak-256 of the raw signed bytes. This lets a resend find a tx
		// that is already on chain and report it as broadcast instead of sending it twice.
		String txHash = "0x" + ByteUtil.toHexString(HashUtil.keccakAsBytes(txBytes));
		try {
			EthereumTransaction etx = getEthereumRpcService().rpcGetTransaction(txHash);
			if (etx != null) {
				logger.info("[{}] tx {} is already on blockchain. skip broadcast.", baseCurrency, txHash);
				return txHash;
			}
		} catch (RpcException e) {
			logger.warn("[{}] geth rpc GetTransaction failed: {}, {}", baseCurrency, e.getCode(), e.getMessage());
			// If the lookup itself fails, return null without broadcasting, because it is unknown
			// whether the tx already exists.
			return null;
		}
		try {
			return super.tryBroadcastTx(wtx);
		} catch (RpcException e) {
			// got error:
			logger.warn("[{}] geth rpc failed: {}, {}", baseCurrency, e.getCode(), e.getMessage());
		}
		return null;
	}

	/**
	 * Update account balance. If account not found in database, create new one.
	 */
	void updateAccountBalance(String currency, long blockHeight, String blockHash, String address, BigDecimal balance) {
		SyncAccount account = this.getBlockChainHandler().query((db) -> {
			return db.from(SyncAccount.class).where("address = ? AND currency = ?", address, currency).first();
		});
		if (account == null) {
			account = new SyncAccount();
			account.syncing = false;
			account.address = address;
			account.bipIndex = getBipIndex(address);
			account.currency = currency;
			account.balance = balance;
			account.blockHeight = blockHeight;
			account.blockHash = blockHash;
			this.getBlockChainHandler().save(account);
		} else {
			// Every balance refresh also clears the syncing lock set when a withdrawal was signed
			// from this address.
			account.syncing = false;
			account.balance = balance;
			account.blockHeight = blockHeight;
			account.blockHash = blockHash;
			account.updatedAt = System.currentTimeMillis();
			// The version is raised on every update of an existing row.
			account.version++;
			this.getBlockChainHandler().update(account);
		}
		logger.info("[{}] {} account {} updated: {}", baseCurrency, currency, address, account);
	}

	/**
	 * Get all accounts updated at block.
	 * 
	 * @param block
	 *            the sync block
	 * @return list of sync accounts
	 */
	List<SyncAccount> getAccountsUpdatedInBlock(SyncBlock block) {
		return this.getBlockChainHandler().query((db) -> {
			return db.from(SyncAccount.class).where("blockHeight = ? AND blockHash = ?", block.height, block.hash).list();
		});
	}

	protected double getGasAccelerationFactor() {
		// default: 1.5x
		return 1.5;
	}

	@Override
	protected void processWithdrawRequests(SyncBlock bestBlock, String currency, List<SyncWithdrawRequest> requests) {
		// check if at least one request:
		if (requests.isEmpty()) {
			return;
		}
		// get 'fast' gas price:
		double gasPriceInEther = this.getBlockChainHandler().getFeeByRecentBlocks(baseCurrency, 20).doubleValue() * getGasAccelerationFactor();
		// The safe height is the best height minus the required confirmations. Only accounts last
		// updated at or below it can fund withdrawals.
		EthereumContext ctx = new EthereumContext(gasPriceInEther, bestBlock.height, bestBlock.hash, bestBlock.height - getSafeBlockConfirms());
		logger.info("[{}] detect gasPrice = {}, gasCostForEther = {}, gasCostForErc20 = {}.", baseCurrency, ctx.gasPriceInEther, ctx.getGasCostForEtherTransfer(),
				ctx.getGasCostForErc20Transfer());
		// sort withdraw request by amount desc:
		Collections.sort(requests, (r1, r2) -> {
			return r2.amount.compareTo(r1.amount);
		});
		for (SyncWithdrawRequest request : requests) {
			processWithdrawRequest(ctx, currency, request);
		}
	}

	/**
	 * Process a single withdraw request.
	 */
	boolean processWithdrawRequest(EthereumContext ctx, String currency, SyncWithdrawRequest request) {
		logger.info("[{}] start process withdraw {}...", baseCurrency, request);
		if (currency.equals(baseCurrency)) {
			// base currency withdraw:
			BigDecimal minimumAmount = request.amount.add(ctx.getGasCostForEtherTransfer());
			SyncAccount account = findAvailableAccountHasAmount(ctx, currency, minimumAmount);
			if (account == null) {
				logger.warn("[{}] there is no available account that has {} {}. just wait for collect...", baseCurrency, currency, minimumAmount);
				// transfer out internal accounts for collect:
				List<SyncAccount> accounts = this.getBlockChainHandler().query((db) -> {
					return db.from(SyncAccount.class).where("currency = ? AND balance > ? AND syncing = ?", currency, ctx.getGasCostForEtherTransfer(), false)
							.orderBy("balance").desc().limit(2).list();
				});
				if (accounts.size() < 2) {
					logger.error("[{}] there is no more than 2 accounts that has {} for merge. please transfer to internal address {} from outside.", baseCurrency,
							currency, internalAddress);
				} else {
					// To collect funds, the second-largest account sends its balance minus gas to
					// the largest. The request returns false and waits for a later round.
					BigDecimal transferAmount = accounts.get(1).balance.subtract(ctx.getGasCostForEtherTransfer());
					InternalWithdrawRequest internal = createInternalWithdrawRequest(baseCurrency, accounts.get(0).address, transferAmount);
					tryTransferEther(ctx, accounts.get(1), internal);
				}
				// False means the request stays pending.
				return false;
			}
			return tryTransferEther(ctx, account, request);
		}
		// non-base currency withdraw:
		SyncAccount account = findAvailableAccountHasAmount(ctx, currency, request.amount);
		if (account == null) {
			logger.warn("[{}] there is no available account that has {} {}. just wait for collect...", baseCurrency, currency, request.amount);
			// transfer out internal accounts for collect:
			List<SyncAccount> accounts = this.getBlockChainHandler().query((db) -> {
				return db.from(SyncAccount.class).where("currency = ? AND balance > ? AND syncing = ?", currency, BigDecimal.ZERO, false)
						.orderBy("balance").desc().limit(2).list();
			});
			if (accounts.size() < 2) {
				logger.error("[{}] there is no more than 2 accounts that has {} for collecting. please transfer to internal address {} from outside.",
						baseCurrency, currency, internalAddress);
			} else {
				// transfer all balance:
				InternalWithdrawRequest internal = createInternalWithdrawRequest(currency, accounts.get(0).address, accounts.get(1).balance);
				tryTransferErc20(ctx, accounts.get(1), internal);
			}
			return false;
		}
		return tryTransferErc20(ctx, account, request);
	}

	/**
	 * Try transfer ether.
	 */
	boolean tryTransferEther(EthereumContext ctx, SyncAccount fromAccount, AbstractWithdrawRequest request) {
		logger.info("[{}] try transfer ether {} {} from {} to {}...", baseCurrency, fromAccount.currency, request.amount, fromAccount, request.getToAddress());
		BigDecimal minimumAmount = request.amount.add(ctx.getGasCostForEtherTransfer());
		// check from account balance first:
		BigDecimal balance = getEthereumRpcService().rpcGetBalance(baseCurrency, fromAccount.address, ctx.bestBlockHeight);
		// The database said enough, but the chain says less, so the stored balance is overwritten
		// and nothing is signed.
		if (balance.compareTo(minimumAmount) < 0) {
			// TODO: fatal error!
			fixBalance(ctx, fromAccount, balance);
			return false;
		}
		// get nonce from Geth:
		int nonce = getEthereumRpcService().rpcGetTransactionCount(fromAccount.address);
		// get bip for sign api:
		int addressIndex = getBipIndex(fromAccount.address);
		// The signed gas price is 95% of the context price. For example, 3e-8 times 0.95 is
		// 2.85e-8 ether. 21000 is the fixed gas of a plain ether transfer.
		Map<String, Object> txData = MapUtil.of("input", //
				MapUtil.of("address", fromAccount.address, // address
						"addressIndex", addressIndex, // bip
						"gasPrice", ctx.gasPriceInEther.multiply(DOT_95), // gasPrice
						"gasLimit", EthereumContext.GAS_LIMIT_FOR_ETHER_TRANSFER, // gas limit
						"nonce", nonce), // nonce
				"output", //
				MapUtil.of("address", request.getToAddress().toLowerCase(), // to
						"amount", request.amount)); // amount
		// call cold wallet to create tx:
		String tx = callColdWalletCreateTransaction("/" + baseCurrency, txData);
		// save tx and update account status:
		this.getBlockChainHandler().tx(() -> {
			// create WithdrawTx:
			WithdrawTx wtx = new WithdrawTx();
			wtx.currency = fromAccount.currency;
			wtx.broadcasted = false;
			wtx.internal = isInternalTransfer(request);
			wtx.requestTxData = JsonUtil.writeJson(txData);
			wtx.signedTxData = tx;
			wtx.signedTxHash = "";
			this.getBlockChainHandler().save(wtx);
			// update request:
			request.status = SyncWithdrawStatus.SIGNED;
			request.withdrawTxId = wtx.id;
			this.getBlockChainHandler().update(request);
			// update from account:
			fromAccount.syncing = true;
			this.getBlockChainHandler().update(fromAccount);
		});
		return true;
	}

	/**
	 * Try transfer erc20 token.
	 */
	boolean tryTransferErc20(EthereumContext ctx, SyncAccount fromAccount, AbstractWithdrawRequest request) {
		logger.info("[{}] try transfer erc20 {} {} from {} to {}...", baseCurrency, fromAccount.currency, request.amount, fromAccount, request.getToAddress());
		// check balance on chain:
		BigDecimal balance = getEthereumRpcService().rpcGetBalance(fromAccount.currency, fromAccount.address, ctx.bestBlockHeight);
		// TODO: fatal error!
		if (balance.compareTo(request.amount) < 0) {
			fixBalance(ctx, fromAccount, balance);
			return false;
		}
		// check ether balance:
		final BigDecimal minimumEther = ctx.getGasCostForErc20Transfer();
		SyncAccount etherAccount = this.getBlockChainHandler().query((db) -> {
			return db.from(SyncAccount.class).where("address = ? AND currency = ?", fromAccount.address, baseCurrency).first();
		});
		if (etherAccount == null) {
			logger.warn("[{}] no ether account when transfer {}.", baseCurrency, fromAccount.currency);
			// find any account:
			SyncAccount anotherEtherAccount = findAvailableAccountHasAmount(ctx, baseCurrency, minimumEther.multiply(FOUR));
			if (anotherEtherAccount == null) {
				logger.error("[{}] there is no account that has enough {} {}.", baseCurrency, baseCurrency, minimumEther.multiply(FOUR));
				return false;
			}
			// transfer 2 times of gas cost to new account:
			InternalWithdrawRequest internal = createInternalWithdrawRequest(baseCurrency, fromAccount.address, minimumEther.multiply(TWO));
			tryTransferEther(ctx, anotherEtherAccount, internal);
			return false;
		}
		// A syncing ether account has a pending tx from this address. Signing another now could
		// reuse its nonce.
		if (etherAccount.syncing) {
			// wait for previous ether transfer:
			logger.info("[{}] {} account is syncing, just wait... {}", baseCurrency, baseCurrency, etherAccount);
			return false;
		}
		// Below one ERC20 gas cost, the address is topped up with ether instead of sending the
		// tokens.
		if (etherAccount.balance.compareTo(minimumEther) < 0) {
			logger.warn("[{}] no enough ether for account {}.", baseCurrency, etherAccount);
			// find any account:
			SyncAccount anotherEtherAccount = findAvailableAccountHasAmount(ctx, baseCurrency, minimumEther.multiply(FOUR));
			if (anotherEtherAccount == null) {
				logger.error("[{}] there is no account that has enough {} {}.", baseCurrency, baseCurrency, minimumEther.multiply(FOUR));
				return false;
			}
			// transfer 2 times of gas cost to new account:
			InternalWithdrawRequest internal = createInternalWithdrawRequest(baseCurrency, etherAccount.address, minimumEther.multiply(TWO));
			tryTransferEther(ctx, anotherEtherAccount, internal);
			return false;
		}
		// check actual ether:
		BigDecimal actualEther = getEthereumRpcService().rpcGetBalance(baseCurrency, etherAccount.address, ctx.bestBlockHeight);
		if (actualEther.compareTo(minimumEther) < 0) {
			fixBalance(ctx, etherAccount, actualEther);
			return false;
		}
		// get nonce from Geth:
		int nonce = getEthereumRpcService().rpcGetTransactionCount(fromAccount.address);
		// get bip for sign api:
		int addressIndex = getBipIndex(fromAccount.address);
		// get contract address for ERC20:
		Currency erc20 = erc20nameMap.get(fromAccount.currency);
		// The token transfer carries a 98000 gas limit, also paid in ether from the same address.
		Map<String, Object> txData = MapUtil.of("contract", //
				MapUtil.of("address", erc20.getTokenContractAddress(), // contract address
						"decimals", erc20.getTokenDecimals()), // decimals
				"input", //
				MapUtil.of("address", fromAccount.address, // address
						"addressIndex", addressIndex, // bip
						"gasPrice", ctx.gasPriceInEther.multiply(DOT_95), // gasPrice
						"gasLimit", EthereumContext.GAS_LIMIT_FOR_ERC20_TRANSFER, // gas limit
						"nonce", nonce), // nonce
				"output", //
				MapUtil.of("address", request.getToAddress().toLowerCase(), // to
						"amount", request.amount)); // amount
		// call cold wallet to create tx:
		String tx = callColdWalletCreateTransaction("/ERC20", txData);
		// save tx and update account status:
		this.getBlockChainHandler().tx(() -> {
			// create WithdrawTx:
			WithdrawTx wtx = new WithdrawTx();
			wtx.currency = fromAccount.currency;
			wtx.broadcasted = false;
			wtx.internal = isInternalTransfer(request);
			wtx.requestTxData = JsonUtil.writeJson(txData);
			wtx.signedTxData = tx;
			wtx.signedTxHash = "";
			this.getBlockChainHandler().save(wtx);
			// update request:
			request.status = SyncWithdrawStatus.SIGNED;
			request.withdrawTxId = wtx.id;
			this.getBlockChainHandler().update(request);
			// update from account:
			fromAccount.syncing = true;
			// One ERC20 tx spends both the token and the ether of the same address, so both rows
			// are locked.
			etherAccount.syncing = true;
			this.getBlockChainHandler().update(fromAccount, etherAccount);
		});
		return true;
	}

	/**
	 * Find account in database that is not syncing and has enough balance.
	 */
	SyncAccount findAvailableAccountHasAmount(EthereumContext ctx, String currency, BigDecimal minimumAmount) {
		// Ascending order with first() picks the smallest balance that still covers the amount, so
		// large accounts are kept for large requests.
		return this.getBlockChainHandler().query((db) -> {
			return db.from(SyncAccount.class)//
					.where("currency = ? AND blockHeight <= ? AND balance >= ? AND syncing = ?",
							currency, ctx.safeBlockHeight, minimumAmount, false) //
					.orderBy("balance") //
					.first();
		});
	}

	/**
	 * TWO and FOUR size ether top-ups in units of ERC20 gas cost. DOT_95 scales the signing gas
	 * price.
	 */
	final static BigDecimal TWO = BigDecimal.valueOf(2L);
	final static BigDecimal FOUR = BigDecimal.valueOf(4L);
	final static BigDecimal DOT_95 = new BigDecimal("0.95");
}
