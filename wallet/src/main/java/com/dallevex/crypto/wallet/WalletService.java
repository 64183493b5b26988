/*
 * Keeps the platform's books for blockchain deposits and withdrawals. It gives each user a
 * hierarchical-deterministic deposit address per currency, or per alias currency. It takes deposit
 * messages from the wallet keyed by uniqueId, tracks confirmations and audit, and moves funds
 * between system users and the depositor. It also manages withdraw addresses, rules and requests:
 * a request freezes the user's amount plus fee, and a wallet result settles or releases that
 * frozen balance. The four system users loaded in init are used by every transfer. Status changes
 * lock the deposit or withdraw row with selectForUpdate inside the class-wide transaction, so
 * replayed or concurrent messages see the current state.
 */
package com.dallevex.crypto.wallet;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.bean.DepositRuleBean;
import com.dallevex.crypto.bean.TransferAccountBean;
import com.dallevex.crypto.bean.TransferUserBean;
import com.dallevex.crypto.bean.WithdrawRuleBean;
import com.dallevex.crypto.blockchain.VirtualDepositMessage;
import com.dallevex.crypto.blockchain.VirtualDepositResult;
import com.dallevex.crypto.blockchain.WithdrawResultBean;
import com.dallevex.crypto.blockchain.WithdrawTxFeeBean;
import com.dallevex.crypto.blockchain.hd.InvalidDerivedKeyException;
import com.dallevex.crypto.blockchain.hd.address.AbstractAddressGenerator;
import com.dallevex.crypto.blockchain.hd.address.AddressGenerators;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.DepositStatus;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.enums.WithdrawStatus;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.EntitySupport;
import com.dallevex.crypto.store.model.DepositResult;
import com.dallevex.crypto.store.model.DepositRule;
import com.dallevex.crypto.store.model.HDDepositAddress;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.WithdrawAddress;
import com.dallevex.crypto.store.model.WithdrawFee;
import com.dallevex.crypto.store.model.WithdrawRequest;
import com.dallevex.crypto.store.model.WithdrawRule;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.RandomUtil;
import com.dallevex.warpdb.Where;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class WalletService extends AbstractDbService {

	/**
	 * Currency names listed in this property send every confirmed deposit of that currency to
	 * WAITING_FOR_APPROVAL instead of crediting it; see depositCurrencyShouldAudit.
	 */
	@Value("${crypto.setting.audit-currencies:}")
	List<String> auditCurrencies;

	@Autowired
	AddressGenerators addressGenerators;

	@Autowired
	DepositRuleService depositRuleService;

	@Autowired
	AddressValidators addressValidators;

	@Autowired
	SpotAccountService accountService;

	@Autowired
	UserService userService;

	/**
	 * Counterparty of the depositor: a credited deposit flows debt to asset to user, and a
	 * finished withdrawal flows user to asset to debt, so the asset user passes funds between the
	 * other two.
	 */
	User assetUser;
	/**
	 * Counterparty of the asset user: it pays out when a deposit is credited, and receives
	 * withdrawn amounts and on-chain withdraw costs.
	 */
	User debtUser;
	/**
	 * Receives the fee part of each finished withdrawal, into its SPOT_AVAILABLE account.
	 */
	User withdrawFeeUser;
	/**
	 * Pays the on-chain transaction cost reported through withdrawOnTransactionFee, with the debt
	 * user as receiver.
	 */
	User withdrawCostUser;

	/**
	 * Runs once after injection and caches the four system users for the service's lifetime, so
	 * every later transfer reads their ids from these fields and must run after this method.
	 */
	@PostConstruct
	public void init() {
		this.assetUser = userService.getUniqueUserByType(UserType.ASSET);
		this.debtUser = userService.getUniqueUserByType(UserType.DEBT);
		this.withdrawFeeUser = userService.getUniqueUserByType(UserType.WITHDRAW_FEE);
		this.withdrawCostUser = userService.getUniqueUserByType(UserType.WITHDRAW_COST);
	}

	// deposit -------------------------------------------------------------------------------

	/**
	 * Get max BIP index for a virtual currency.
	 */
	public int depositGetMaxBipIndex(Currency cur) {
		// A currency with an address alias shares the alias's generator and its HDDepositAddress
		// rows, so the highest index returned is the alias's index across all currencies mapped to
		// it.
		String currency = cur.getName();
		if (cur.getAddressAliasTo() != null) {
			currency = cur.getAddressAliasTo();
		}
		addressGenerators.getAddressGenerator(currency);
		// Ordering by bipIndex descending and taking the first row gives the largest allocated
		// index, or 0 when the currency has no addresses yet.
		HDDepositAddress lastAddr = db.from(HDDepositAddress.class)
				.where("currency = ?", currency)
				.orderBy("bipIndex").desc()
				.first();
		return lastAddr == null ? 0 : lastAddr.bipIndex;
	}

	/**
	 * Get existing address by user id, or create new address.
	 */
	public HDDepositAddress depositGetHDAddress(final long userId, Currency cur) {
		// Addresses are stored under the alias currency name, so a user gets one address per
		// alias, shared by every currency aliased to it.
		String currency = cur.getName();
		if (cur.getAddressAliasTo() != null) {
			currency = cur.getAddressAliasTo();
		}
		AbstractAddressGenerator addrGen = addressGenerators.getAddressGenerator(currency);
		// An existing (userId, alias) row is reused, so repeated calls return the same index.
		HDDepositAddress addr = db.from(HDDepositAddress.class)
				.where("userId = ? AND currency = ?", userId, currency)
				.first();
		if (addr != null) {
			// The address is derived again from the stored bipIndex on each call, so the returned
			// value always comes from the generator and not from the row.
			addr.address = addrGen.derivePublicAddress(addr.bipIndex);
			return addr;
		}
		// The next index is one past the highest in use for the alias: if 41 is the highest, the
		// new address gets 42.
		HDDepositAddress lastAddr = db.from(HDDepositAddress.class)
				.where("currency = ?", currency)
				.orderBy("bipIndex").desc()
				.first();
		int nextBipIndex = lastAddr == null ? 1 : lastAddr.bipIndex + 1; // 0 is illegal since wallet cannot process
		String nextAddress = null;
		// Derivation is retried with the next index until it succeeds; if index 42 throws
		// InvalidDerivedKeyException, 43 is tried. The failed index is never saved, so it stays
		// unused later, because allocation always starts from the saved maximum.
		for (;;) {
			try {
				nextAddress = addrGen.derivePublicAddress(nextBipIndex);
			} catch (InvalidDerivedKeyException e) {
				logger.error("[Wallet] it is really rare to derive an invalid address for {}: index = {}", currency,
						nextBipIndex);
				nextBipIndex++;
				continue;
			}
			break;
		}
		addr = new HDDepositAddress();
		addr.userId = userId;
		addr.currency = currency;
		addr.bipIndex = nextBipIndex;
		addr.createdAt = System.currentTimeMillis();
		addr.address = nextAddress;
		// Saving the row reserves the index for this user; getUserIdByHDDepositAddress later maps
		// incoming deposits back to the user through the same (bipIndex, alias) pair.
		db.save(addr);
		return addr;
	}

	/**
	 * Get deposit results, optionally only the pending ones.
	 */
	public List<DepositResult> depositGetStatus(Currency currency, long userId, boolean onlyPendingStatus) {
		// The newest 100 rows are fetched, after the pending filter.
		Where<DepositResult> where = db.from(DepositResult.class).where("userId = ? AND currency = ?", userId,
				currency.getName());
		// Pending here covers both PENDING and WAITING_FOR_APPROVAL, so deposits held for manual
		// audit still show as in progress.
		if (onlyPendingStatus) {
			where = where.and("(status = ? OR status = ?)", DepositStatus.PENDING, DepositStatus.WAITING_FOR_APPROVAL);
		}
		return where.orderBy("id").desc().limit(100).list();
	}

	/**
	 * Resolves the depositing user from the message's bipIndex under the alias currency. The
	 * decrypted to-address and the index are passed to the alias's generator's checkDerivedAddress
	 * before the user id is returned.
	 */
	long getUserIdByHDDepositAddress(final String traceId, String alias, VirtualDepositMessage msg) {
		// Index 0 is never allocated by depositGetHDAddress, so a message carrying it cannot
		// belong to any user.
		if (msg.bipIndex == 0) {
			throw new ApiException(ApiError.DEPOSIT_FAILED, "bipIndex",
					"For " + msg.currency + ", bipIndex invalid: " + msg.bipIndex);
		}
		HDDepositAddress addr = db.from(HDDepositAddress.class)
				.where("bipIndex = ? AND currency = ?", msg.bipIndex, alias)
				.first();
		if (addr == null) {
			logger.error("[{}] deposit address not found by currency alias = {}, amount = {}, address = {}", traceId,
					alias, msg.amount, msg.encryptedToAddress);
			throw new ApiException(ApiError.DEPOSIT_FAILED, "address",
					"For " + msg.currency + ", address not found: " + msg.encryptedToAddress);
		}
		AbstractAddressGenerator addrGen = addressGenerators.getAddressGenerator(alias);
		// msg.encryptedToAddress is decrypted here only for the check; the stored deposit record
		// keeps its own encryption keyed to the user id.
		addrGen.checkDerivedAddress(msg.bipIndex, EncryptService.decrypt(msg.encryptedToAddress));
		return addr.userId;
	}

	/**
	 * Handles one wallet message for a deposit, identified by uniqueId. A DEPOSIT action moves the
	 * record toward DEPOSITED as confirmations arrive, and a CANCEL action reverses it. The same
	 * message may arrive many times, so every branch checks the current status first.
	 */
	public VirtualDepositResult depositVirtualCurrency(final String traceId, final VirtualDepositMessage msg) {
		logger.info("[{}] process deposit message: {}", traceId, msg);
		if (msg.bipIndex <= 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "bipIndex", "bipIndex must be greater than 0.");
		}

		// The checked amount is written back into the message, so the later comparisons and
		// transfers use the value that checkBigDecimalPositive returned.
		msg.amount = EntitySupport.checkBigDecimalPositive("amount", msg.amount);

		Currency currency = Currency.valueOf(msg.currency);
		if (!currency.isVirtual()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "currency", "Must be virtual currency.");
		}
		String alias = currency.getAddressAliasTo() == null ? currency.getName() : currency.getAddressAliasTo();
		long userId = getUserIdByHDDepositAddress(traceId, alias, msg);
		// uniqueId is the idempotency key. A second message with the same uniqueId reuses the
		// stored record instead of creating another.
		DepositResult dlog = db.from(DepositResult.class).where("uniqueId = ?", msg.uniqueId).first();

		// check if exist:
		if (dlog != null) {
			logger.info("[{}] exist deposit: {} {}, uniqueId = {}, toAddress = {}", traceId, currency.getName(),
					msg.amount, msg.uniqueId, msg.encryptedToAddress);
			// A replay must agree with the stored record on currency, to-address and amount,
			// otherwise the message is rejected. Amounts are compared with compareTo, so 1.0 and
			// 1.00 count as equal.
			if (!dlog.currency.equals(msg.currency)) {
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, "currency",
						"Inconsistent message from wallet! " + "exist currency = " + dlog.currency
								+ " but wallet said " + msg.currency);
			}
			if (!dlog.getToAddress().equals(msg.getToAddress())) {
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, "toAddress",
						"Inconsistent message from wallet! " + "exist toAddress = " + dlog.getToAddress()
								+ " but wallet said " + msg.getToAddress());
			}
			if (dlog.amount.compareTo(msg.amount) != 0) {
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, "amount",
						"Inconsistent message from wallet! " + "exist amount = " + dlog.amount + " but wallet said "
								+ msg.amount);
			}
		} else {
			// A new record starts PENDING with 0 confirms. The confirmations it needs come from
			// the deposit rules for this currency and amount, and the to-address is encrypted
			// again with the user id as reference.
			dlog = new DepositResult();
			dlog.status = DepositStatus.PENDING;
			dlog.userId = userId;
			dlog.currency = msg.currency;
			dlog.uniqueId = msg.uniqueId;
			dlog.shouldAudit = msg.shouldAudit;
			dlog.encryptedToAddress = EncryptService.encryptWithRefId(userId, msg.getToAddress());
			dlog.amount = msg.amount;
			dlog.confirms = 0;
			dlog.minimumConfirms = depositRuleService.getDepositConfirms(currency.getName(), msg.amount);
			dlog.cancelled = 0;
			dlog.deposited = 0;
			db.save(dlog);
		}

		// re-get lock:
		dlog = db.selectForUpdate("*").from(DepositResult.class).where("uniqueId = ?", msg.uniqueId).first();
		// Dispatches on the message action and then on the stored status. Every inner branch
		// returns or throws, so the outer cases never fall through.
		switch (msg.action) {
		case DEPOSIT:
			switch (dlog.status) {
			case PENDING: {
				// Confirmations are saved even when too few. With minimumConfirms 6, a message
				// with 3 confirms returns waiting(6), and a later message with 6 goes on to
				// credit.
				dlog.confirms = msg.confirms;
				dlog.updatedAt = System.currentTimeMillis();
				dlog.version++;
				db.updateProperties(dlog, "confirms", "updatedAt", "version");
				if (msg.confirms < dlog.minimumConfirms) {
					logger.info("[{}] cannot deposit now. still waiting more confirms...", traceId);
					return VirtualDepositResult.waiting(dlog.minimumConfirms);
				}
				// A deposit marked for audit, by the message or by the currency list, is parked in
				// WAITING_FOR_APPROVAL without moving funds; depositManagerApprove later credits
				// or denies it.
				if (dlog.shouldAudit || depositCurrencyShouldAudit(currency, msg.amount, msg.uniqueId)) {
					logger.warn("[{}] this deposit should confirm, but need audit manually: {} {}, uniqueId={}",
							traceId, msg.currency, msg.amount, msg.uniqueId);
					dlog.status = DepositStatus.WAITING_FOR_APPROVAL;
					dlog.updatedAt = System.currentTimeMillis();
					dlog.version++;
					db.updateProperties(dlog, "status", "updatedAt", "version");
					return VirtualDepositResult.ok(dlog.userId, dlog.currency, dlog.amount, dlog.minimumConfirms);
				}
				// Funds are moved before the status becomes DEPOSITED. A replay then finds
				// DEPOSITED and skips, so the user is not credited twice by repeated messages.
				depositTransfer(traceId, userId, currency, msg.amount);
				dlog.status = DepositStatus.DEPOSITED;
				dlog.deposited++;
				dlog.version++;
				dlog.updatedAt = System.currentTimeMillis();
				db.update(dlog);
				logger.info("[{}] {} {} deposited done for user {} with confirms {}.", traceId, currency.getName(),
						msg.amount, userId, msg.confirms);
				return VirtualDepositResult.ok(dlog.userId, dlog.currency, dlog.amount, dlog.minimumConfirms);
			}
			// A DEPOSIT after a cancel only reopens the record as PENDING without crediting. The
			// next DEPOSIT message takes the PENDING branch and checks confirmations again.
			case CANCELLED:
				dlog.status = DepositStatus.PENDING;
				dlog.version++;
				dlog.updatedAt = System.currentTimeMillis();
				db.update(dlog);
				return VirtualDepositResult.ok(dlog.userId, dlog.currency, dlog.amount, dlog.minimumConfirms);
			case DEPOSITED:
				logger.info("[{}] already deposited. skip.", traceId);
				return VirtualDepositResult.ok(dlog.userId, dlog.currency, dlog.amount, dlog.minimumConfirms);
			// These statuses are decided by a manager through depositManagerApprove, so wallet
			// messages leave them unchanged.
			case WAITING_FOR_APPROVAL:
			case DENIED:
				// NOTHING (will not auto re-deposit)
				logger.info("[{}] deposit status is {}, ignore.", traceId, dlog.status);
				return VirtualDepositResult.ok(dlog.userId, dlog.currency, dlog.amount, dlog.minimumConfirms);
			default:
				throw new ApiException(ApiError.PARAMETER_INVALID, dlog.status.name(),
						"Cannot process status: " + dlog.status);
			}
		// Cancelling a deposit that was never credited needs no transfer: the SQL sets CANCELLED,
		// resets confirms to 0 and counts the cancel in cancelled.
		case CANCEL:
			switch (dlog.status) {
			case PENDING:
			case WAITING_FOR_APPROVAL: {
				db.updateSql(
						"UPDATE deposit_results SET status = ?, cancelled = cancelled + 1, confirms = 0, updatedAt = ?, version = version + 1 WHERE uniqueId = ?",
						DepositStatus.CANCELLED.name(), System.currentTimeMillis(), msg.uniqueId);
				logger.info("[{}] {} {} undeposited for user {}.", traceId, currency.getName(), msg.amount, userId);
				return VirtualDepositResult.cancelled(dlog.userId, dlog.currency, dlog.amount);
			}
			case CANCELLED:
			case DENIED:
				// skip
				logger.info("[{}] already cancelled or denied: {}.", traceId, dlog.status);
				return VirtualDepositResult.cancelled(dlog.userId, dlog.currency, dlog.amount);
			// Reverses a credited deposit with the two legs of depositTransfer in the opposite
			// direction and order, each tagged with the deposit row's id. For an amount of 2, the
			// user loses 2, the asset user ends level and the debt user regains 2.
			case DEPOSITED: {
				// transfer from user to asset:
				logger.warn("[{}] deposited -> cancel! transfer from user to asset...", traceId);
				TransferUserBean bean1 = new TransferUserBean();
				bean1.refType = DepositResult.class.getSimpleName();
				bean1.refId = dlog.id;
				bean1.currency = currency.getName();
				bean1.flowType = FlowType.TRANSFER_UNDEPOSIT;
				bean1.fromUserId = userId;
				bean1.toUserId = assetUser.id;
				bean1.amount = dlog.amount;
				accountService.transferBetweenUsers(traceId, bean1);
				// transfer from asset to debt:
				TransferUserBean bean2 = new TransferUserBean();
				bean2.refType = DepositResult.class.getSimpleName();
				bean2.refId = dlog.id;
				bean2.currency = currency.getName();
				bean2.flowType = FlowType.ASSET_DECREASE;
				bean2.fromUserId = assetUser.id;
				bean2.toUserId = debtUser.id;
				bean2.amount = dlog.amount;
				accountService.transferBetweenUsers(traceId, bean2);
				dlog.status = DepositStatus.CANCELLED;
				db.updateSql(
						"UPDATE deposit_results SET status = ?, cancelled = cancelled + 1, confirms = 0, updatedAt = ?, version = version + 1 WHERE uniqueId = ?",
						DepositStatus.CANCELLED.name(), System.currentTimeMillis(), msg.uniqueId);
				logger.info("[{}] {} {} undeposited for user {}.", traceId, currency.getName(), msg.amount, userId);
				return VirtualDepositResult.cancelled(dlog.userId, dlog.currency, dlog.amount);
			}
			default:
				throw new ApiException(ApiError.PARAMETER_INVALID, dlog.status.name(),
						"Cannot process status: " + dlog.status);
			}
		default:
			throw new ApiException(ApiError.PARAMETER_INVALID, msg.action.name(),
					"Cannot process action: " + msg.action);
		}
	}

	/**
	 * Depends only on whether the configured list contains the currency's name; a null list means
	 * no currency is audited.
	 */
	boolean depositCurrencyShouldAudit(Currency currency, BigDecimal amount, String uniqueId) {
		return this.auditCurrencies != null && this.auditCurrencies.contains(currency.name);
	}

	/**
	 * Credits a deposit in two legs: the debt user pays the asset user, then the asset user pays
	 * the depositor. The asset user receives the amount before paying it out, so the second leg
	 * moves exactly what the first brought in.
	 */
	void depositTransfer(String traceId, long toUserId, Currency currency, BigDecimal amount) {
		// transfer from debt to asset:
		TransferUserBean bean1 = new TransferUserBean();
		bean1.flowType = FlowType.ASSET_INCREASE;
		bean1.currency = currency.getName();
		bean1.fromUserId = debtUser.id;
		bean1.toUserId = assetUser.id;
		bean1.amount = amount;
		accountService.transferBetweenUsers(traceId, bean1);
		// transfer from asset to user:
		TransferUserBean bean2 = new TransferUserBean();
		bean2.flowType = FlowType.TRANSFER_DEPOSIT;
		bean2.currency = currency.getName();
		bean2.fromUserId = assetUser.id;
		bean2.toUserId = toUserId;
		bean2.amount = amount;
		accountService.transferBetweenUsers(traceId, bean2);
	}

	/**
	 * Manager decision on a deposit held for audit. The row is locked by id and must be in
	 * WAITING_FOR_APPROVAL, so a second decision on the same deposit fails.
	 */
	public void depositManagerApprove(final String traceId, final long depositId, final boolean approved) {
		DepositResult dlog = db.selectForUpdate("*").from(DepositResult.class).where("id = ?", depositId).first();
		if (dlog == null) {
			logger.warn("[{}] deposit {} not found.", traceId, depositId);
			throw new ApiException(ApiError.OPERATION_FAILED, "uniqueId", "Deposit not found by id: " + depositId);
		}
		if (dlog.status != DepositStatus.WAITING_FOR_APPROVAL) {
			logger.warn("[{}] deposit {} status is not correct: {}", traceId, depositId, dlog.status);
			throw new ApiException(ApiError.OPERATION_FAILED, "uniqueId",
					"Deposit status is expected as WAITING_FOR_APPROVAL but " + dlog.status + " by id: " + depositId);
		}
		if (approved) {
			// approve:
			logger.info("[{}] approve deposit {}, will transfer...", traceId, depositId);
			// Approval credits the stored amount through the same two legs as an automatic
			// deposit, then marks the row DEPOSITED so later DEPOSIT messages skip it.
			depositTransfer(traceId, dlog.userId, Currency.valueOf(dlog.currency), dlog.amount);
			db.updateSql(
					"UPDATE deposit_results SET status = ?, updatedAt = ?, version = version + 1 WHERE id = ?",
					DepositStatus.DEPOSITED.name(), System.currentTimeMillis(), depositId);
		} else {
			// deny:
			logger.warn("[{}] deposit {} NOT approved.", traceId, depositId);
			// Denial moves no funds. DENIED is then ignored by DEPOSIT messages and skipped by
			// CANCEL messages, so the decision is final.
			db.updateSql(
					"UPDATE deposit_results SET status = ?, updatedAt = ?, version = version + 1 WHERE id = ?",
					DepositStatus.DENIED.name(), System.currentTimeMillis(), depositId);
		}
	}

	/**
	 * Credits a non-blockchain deposit with the same debt-to-asset-to-user legs as
	 * depositTransfer, without any DepositResult record or confirmation tracking; only a positive
	 * amount is accepted.
	 */
	public void depositLegalCurrency(String traceId, Currency currency, long toUserId, BigDecimal amount) {
		amount = EntitySupport.checkBigDecimalPositive("amount", amount);
		// transfer from debt to asset:
		TransferUserBean bean1 = new TransferUserBean();
		bean1.flowType = FlowType.ASSET_INCREASE;
		bean1.currency = currency.getName();
		bean1.fromUserId = debtUser.id;
		bean1.toUserId = assetUser.id;
		bean1.amount = amount;
		accountService.transferBetweenUsers(traceId, bean1);
		// transfer from asset to user:
		TransferUserBean bean2 = new TransferUserBean();
		bean2.flowType = FlowType.TRANSFER_DEPOSIT;
		bean2.currency = currency.getName();
		bean2.fromUserId = assetUser.id;
		bean2.toUserId = toUserId;
		bean2.amount = amount;
		accountService.transferBetweenUsers(traceId, bean2);
	}

	public List<DepositRuleBean> depositGetRules(Currency currency) {
		if (!currency.isVirtual()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "currency", "Must be virtual currency.");
		}
		// Rules are returned with the highest confirms first.
		List<DepositRule> list = db.from(DepositRule.class).where("currency = ?", currency.getName()).orderBy("confirms")
				.desc().list();
		return list.stream().map(r -> {
			DepositRuleBean rule = new DepositRuleBean();
			rule.copyPropertiesFrom(r);
			return rule;
		}).collect(Collectors.toList());
	}

	/**
	 * Replaces the whole rule set of a virtual currency and returns how many rules were stored.
	 */
	public int depositSetRules(Currency currency, ArrayList<DepositRuleBean> rules) {
		if (!currency.isVirtual()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "currency", "Must be virtual currency.");
		}
		if (rules.isEmpty()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "rules", "Must be at least one rule.");
		}
		// sort by amount desc:
		Collections.sort(rules);
		for (DepositRuleBean rule : rules) {
			rule.check();
		}
		// rules last BigDecimal must be zero:
		if (rules.get(rules.size() - 1).amount.signum() != 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "rules", "Must define a rule which amount is zero.");
		}
		List<DepositRule> entities = rules.stream().map(r -> {
			DepositRule dr = new DepositRule();
			dr.currency = currency.getName();
			r.copyPropertiesTo(dr);
			return dr;
		}).collect(Collectors.toList());
		// Existing rules are deleted and the new ones inserted in the same transaction, so readers
		// never see a mix of old and new rules once it commits.
		db.updateSql("DELETE FROM " + db.getTable(DepositRule.class) + " WHERE currency = ?", currency.getName());
		db.save(entities);
		return rules.size();
	}

	public List<DepositResult> depositGetResults(long userId, String currency, int limit) {
		// A null or empty currency returns the user's deposits in all currencies, newest first.
		if (currency == null || currency.isEmpty()) {
			return db.from(DepositResult.class).where("userId = ?", userId).orderBy("id").desc().limit(limit).list();
		} else {
			return db.from(DepositResult.class).where("userId = ? AND currency = ?", userId, currency).orderBy("id")
					.desc().limit(limit).list();
		}
	}

	/**
	 * Get raw logs after offsetId.
	 */
	public List<DepositResult> depositGetLogsByOffsetId(Currency currency, long offsetId, int limit) {
		// Cursor paging in ascending id order: the caller passes the last id it has seen and gets
		// the next rows after it, for example offsetId 500 returns ids 501 and up.
		return db.from(DepositResult.class).where("id > ? AND currency = ?", offsetId, currency.getName()).orderBy("id")
				.limit(limit).list();
	}

	// withdraw: -----------------------------------------------------------------------------

	public List<WithdrawAddress> withdrawGetAddressesByUser(long userId, Currency currency) {
		// A null currency returns the user's withdraw addresses in all currencies.
		if (currency == null) {
			return db.from(WithdrawAddress.class).where("userId = ?", userId).orderBy("id").desc().list();
		} else {
			return db.from(WithdrawAddress.class).where("userId = ? AND currency = ?", userId, currency.getName())
					.orderBy("id").desc().list();
		}
	}

	public WithdrawAddress withdrawGetAddressById(long userId, long withdrawAddressId) {
		WithdrawAddress addr = db.fetch(WithdrawAddress.class, withdrawAddressId);
		// An address owned by another user gives the same error as a missing one, so ids of other
		// users' addresses cannot be probed.
		if (addr == null || addr.userId != userId) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "withdrawAddressId", "Withdraw address not found.");
		}
		return addr;
	}

	public void withdrawRemoveAddress(long userId, long addressId) {
		WithdrawAddress addr = db.fetch(WithdrawAddress.class, addressId);
		if (addr == null || addr.userId != userId) {
			throw new ApiException(ApiError.ADDRESS_INVALID, null, "address not found by id.");
		}
		db.remove(addr);
	}

	/**
	 * Registers a withdraw address after the currency's validator accepts its format. The address
	 * is stored as a SHA-256 hash and as text encrypted with the user id as reference.
	 */
	public WithdrawAddress withdrawAddNewAddress(final String traceId, final Currency currency, final long userId,
			final String address, String description) {
		logger.info("[{}] check {} address {}...", traceId, currency, address);
		addressValidators.checkAddress(currency, address);
		// check existing address:
		List<WithdrawAddress> addresses = withdrawGetAddressesByUser(userId, currency);
		if (addresses.size() >= 10) {
			throw new ApiException(ApiError.ADDRESS_MAXIMUM, null, "Cannot add more than 10 addresses.");
		}
		for (WithdrawAddress addr : addresses) {
			// Duplicates are found by comparing the new address with each stored address as
			// returned by getAddress.
			if (addr.getAddress().equals(address)) {
				throw new ApiException(ApiError.ADDRESS_INVALID, null, "Address already exist.");
			}
		}
		WithdrawAddress addr = new WithdrawAddress();
		addr.userId = userId;
		addr.addressHash = HashUtil.sha256(address.getBytes(StandardCharsets.UTF_8));
		addr.encryptedAddress = EncryptService.encryptWithRefId(userId, address);
		addr.currency = currency.getName();
		addr.description = description;
		db.save(addr);
		return addr;
	}

	public WithdrawRule withdrawGetRules(Currency currency) {
		if (!currency.isVirtual()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "currency", "Must be virtual currency.");
		}
		// Returns null when no rule is configured for the currency.
		return db.from(WithdrawRule.class).where("currency = ?", currency.getName()).first();
	}

	/**
	 * Replaces the currency's single rule row by deleting any existing one and saving a new row
	 * built from the bean.
	 */
	public WithdrawRule updateWithdrawRule(Currency currency, WithdrawRuleBean bean) {
		WithdrawRule rule = db.from(WithdrawRule.class).where("currency = ?", currency.getName()).first();
		if (rule != null) {
			db.remove(rule);
		}
		rule = new WithdrawRule();
		rule.currency = currency.getName();
		bean.copyPropertiesTo(rule);
		db.save(rule);
		return rule;
	}

	/**
	 * Moves a withdraw request from an expected status to a new one under a row lock. If it is
	 * already in the target status, the call returns without changes, so repeats succeed; any
	 * other status throws.
	 */
	public void setWithdrawRequestStatus(String traceId, long withdrawRequestId, WithdrawStatus fromStatus,
			WithdrawStatus toStatus, String errorCode, String errorMessage) {
		WithdrawRequest req = withdrawGetRequestForUpdate(withdrawRequestId);
		if (req.status == toStatus) {
			// idempotent
			return;
		}
		if (req.status != fromStatus) {
			throw new ApiException(ApiError.WITHDRAW_INVALID_STATUS, "status",
					"Cannot make status transfer from " + req.status + " to " + toStatus + ".");
		}
		req.status = toStatus;
		req.errorCode = errorCode;
		req.errorMessage = errorMessage;
		req.updatedAt = System.currentTimeMillis();
		req.version++;
		db.updateProperties(req, "status", "errorCode", "errorMessage", "updatedAt", "version");
		// A denied request gives back the frozen funds; other target statuses leave the frozen
		// balance as it is.
		if (toStatus == WithdrawStatus.DENIED) {
			unfreezeWithdrawRequest(traceId, req);
		}
	}

	private void unfreezeWithdrawRequest(String traceId, WithdrawRequest req) {
		// Releases the amount plus the fee, which is the total frozen by
		// withdrawCreateVirtualRequest: 1.5 plus a fee of 0.01 releases 1.51.
		accountService.unfreeze(traceId, FlowType.WITHDRAW_UNFREEZE, req.userId, req.currency,
				req.amount.add(req.withdrawFee));
	}

	/**
	 * User cancel withdraw. If already cancelled, ignore.
	 */
	public void withdrawCancelRequest(String traceId, long userId, long withdrawRequestId) {
		WithdrawRequest req = withdrawGetRequestForUpdate(withdrawRequestId);
		// A request of another user is reported as not found, as with withdraw addresses.
		if (req.userId != userId) {
			logger.warn("[{}] someone {} want to cancel withdraw request of other {}.", traceId, userId, req.userId);
			throw new ApiException(ApiError.PARAMETER_INVALID, "id", "Withdraw request not found.");
		}
		// Repeated cancels return quietly, so the funds are unfrozen only once.
		if (req.status == WithdrawStatus.CANCELLED) {
			// skip:
			logger.info("[{}] already cancelled.", traceId);
			return;
		}
		// WithdrawRequest.isCancellable decides which statuses a user may still cancel from.
		if (!req.isCancellable()) {
			throw new ApiException(ApiError.OPERATION_FAILED, null, "Cannot cancel this withdraw request.");
		}
		req.status = WithdrawStatus.CANCELLED;
		req.updatedAt = System.currentTimeMillis();
		req.version++;
		db.updateProperties(req, "status", "updatedAt", "version");
		unfreezeWithdrawRequest(traceId, req);
	}

	public void withdrawLegalCurrencyRequest(String cur, long userId, BigDecimal value) {
		throw new UnsupportedOperationException("Cannot withdraw legal currency now.");
	}

	public List<WithdrawRequest> withdrawGetRequests(long userId, String currency, int limit) {
		List<WithdrawRequest> list = null;
		// Only a null currency returns all currencies; an empty string is used as a currency
		// filter.
		if (currency == null) {
			list = db.from(WithdrawRequest.class).where("userId = ?", userId).orderBy("id").desc().limit(limit).list();
		} else {
			list = db.from(WithdrawRequest.class).where("userId = ? AND currency = ?", userId, currency).orderBy("id")
					.desc().limit(limit).list();
		}
		return list;
	}

	/**
	 * Locking read used by every withdraw status change, so concurrent updates to one request run
	 * one after another.
	 */
	private WithdrawRequest withdrawGetRequestForUpdate(long id) {
		WithdrawRequest request = db.selectForUpdate("*").from(WithdrawRequest.class).where("id = ?", id).first();
		if (request == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "id", "withdraw request not found by id.");
		}
		return request;
	}

	public void withdrawUpdateRequestByWalletStartProcess(long id) {
		WithdrawRequest request = withdrawGetRequestForUpdate(id);
		// A repeated start signal from the wallet is a no-op; the request must otherwise be
		// WAITING_FOR_WALLET.
		if (request.status == WithdrawStatus.PROCESSING) {
			// idempotent
			return;
		}
		if (request.status != WithdrawStatus.WAITING_FOR_WALLET) {
			throw new ApiException(ApiError.WITHDRAW_INVALID_STATUS, "status",
					"Expected WAITING_FOR_WALLET but " + request.status);
		}
		request.status = WithdrawStatus.PROCESSING;
		request.updatedAt = System.currentTimeMillis();
		request.version++;
		db.updateProperties(request, "status", "updatedAt", "version");
	}

	/**
	 * Settles a request after the wallet has sent it. DONE and FAILED are final, so replayed
	 * results are ignored, and any other status except PROCESSING is rejected.
	 */
	public void withdrawUpdateResultByWalletProcessed(final long requestId, WithdrawResultBean result) {
		WithdrawRequest request = withdrawGetRequestForUpdate(requestId);
		if (request.status == WithdrawStatus.DONE || request.status == WithdrawStatus.FAILED) {
			logger.info("WalletResult: ignore WithdrawResult for request id {} already processed as {}.", requestId,
					request.status);
			return;
		}
		final String traceId = RandomUtil.createTraceId(request.userId);
		if (request.status != WithdrawStatus.PROCESSING) {
			logger.warn(
					"[{}] CANNOT process withdraw result for request {}, because status is expected PROCESSING but actual {}.",
					traceId, requestId, request.status);
			throw new ApiException(ApiError.WITHDRAW_INVALID_STATUS, "status",
					"Expected PROCESSING but " + request.status);
		}
		if (result.success) {
			logger.info("[{}] withdraw success for request {}, userId = {}. result = {}", traceId, requestId,
					request.userId, result);
			request.status = WithdrawStatus.DONE;
			request.tx = result.tx;
			request.updatedAt = System.currentTimeMillis();
			request.version++;
			db.updateProperties(request, "status", "tx", "updatedAt", "version");
			// Account ids are looked up once and shared by the legs below; both user legs draw
			// from the same frozen account.
			Long userFrozenAccountId = accountService.getSpotAccountId(request.userId, request.currency,
					AccountType.SPOT_FROZEN);
			Long assetAccountId = accountService.getSpotAccountId(assetUser.id, request.currency,
					AccountType.SPOT_AVAILABLE);
			Long withdrawFeeUserSpotAccountId = accountService.getSpotAccountId(withdrawFeeUser.id, request.currency,
					AccountType.SPOT_AVAILABLE);
			// transfer frozen:
			{
				// The withdrawn amount leaves the user's frozen account for the asset user's
				// available account and then goes to the debt user. Together with the fee leg this
				// takes exactly the amount plus fee frozen at creation: 1.5 and 0.01 together use
				// up 1.51.
				TransferAccountBean user2asset = new TransferAccountBean();
				user2asset.transferType = TransferType.FROZEN_TO_AVAILABLE;
				user2asset.flowType = FlowType.TRANSFER_WITHDRAW;
				user2asset.fromUserId = request.userId;
				user2asset.fromAccountId = userFrozenAccountId;
				user2asset.toUserId = assetUser.id;
				user2asset.toAccountId = assetAccountId;
				user2asset.currency = request.currency;
				user2asset.amount = request.amount;
				accountService.transferBetweenAccounts(traceId, user2asset);
			}
			// transfer asset to debt:
			{
				TransferUserBean asset2debt = new TransferUserBean();
				asset2debt.flowType = FlowType.TRANSFER_WITHDRAW;
				asset2debt.fromUserId = assetUser.id;
				asset2debt.toUserId = debtUser.id;
				asset2debt.currency = request.currency;
				asset2debt.amount = request.amount;
				accountService.transferBetweenUsers(traceId, asset2debt);
			}
			// transfer fee:
			{
				// The fee goes from the user's frozen account to the fee user's available account.
				TransferAccountBean user2fee = new TransferAccountBean();
				user2fee.transferType = TransferType.FROZEN_TO_AVAILABLE;
				user2fee.flowType = FlowType.WITHDRAW_FEE;
				user2fee.fromUserId = request.userId;
				user2fee.fromAccountId = userFrozenAccountId;
				user2fee.toUserId = withdrawFeeUser.id;
				user2fee.toAccountId = withdrawFeeUserSpotAccountId;
				user2fee.currency = request.currency;
				user2fee.amount = request.withdrawFee;
				accountService.transferBetweenAccounts(traceId, user2fee);
			}
		} else {
			logger.warn("[{}] withdraw failed for request {}, userId = {}. result = {}.", traceId, requestId,
					request.userId, result);
			request.status = WithdrawStatus.FAILED;
			request.errorCode = result.errorCode;
			request.errorMessage = result.errorMessage;
			request.updatedAt = System.currentTimeMillis();
			request.version++;
			db.updateProperties(request, "status", "errorCode", "errorMessage", "updatedAt", "version");
			// A failed send releases the whole frozen total back to the user, and the wallet's
			// error code and message stay on the request.
			unfreezeWithdrawRequest(traceId, request);
		}
	}

	public List<WithdrawRequest> withdrawGetRequestsForWallet(Currency currency, int limit) {
		List<WithdrawRequest> list = null;
		// Returns requests waiting to be sent, newest first; a null currency covers all
		// currencies.
		if (currency == null) {
			list = db.from(WithdrawRequest.class).where("status = ?", WithdrawStatus.WAITING_FOR_WALLET).orderBy("id")
					.desc().limit(limit).list();
		} else {
			list = db.from(WithdrawRequest.class).where("status = ? AND currency = ?", WithdrawStatus.WAITING_FOR_WALLET,
					currency.getName()).orderBy("id").desc().limit(limit).list();
		}
		return list;
	}

	/**
	 * Creates a withdraw request after checking in order: virtual currency, rule present, withdraw
	 * enabled, amount at least the rule minimum, address owned by the user.
	 */
	public WithdrawRequest withdrawCreateVirtualRequest(String traceId, Currency currency, long userId,
			long withdrawAddressId, BigDecimal amount) {
		logger.info("[{}] create new withdraw request for {}: amount={}...", traceId, currency, amount);
		if (!currency.isVirtual()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "currency", "Unsupported currency: " + currency.getName());
		}
		WithdrawRule rule = db.from(WithdrawRule.class).where("currency = ?", currency.getName()).first();
		if(rule == null) {
			throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, null, "No withdraw rule configured for currency: " + currency.getName());
		}
		if(rule.withdrawDisabled) {
			throw new ApiException(ApiError.WITHDRAW_DISABLED, null, "Withdraw " + currency.getName() + " is temporarily disabled.");
		}
		if(amount == null || amount.compareTo(rule.minimumAmount) < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "amount", "Withdraw amount must be at least " + rule.minimumAmount);
		}
		WithdrawAddress addr = withdrawGetAddressById(userId, withdrawAddressId);
		// The fee comes from the rule's getActualFee for this amount, and the user's balance
		// freezes amount plus fee; amount 2 with fee 0.005 freezes 2.005.
		BigDecimal fee = rule.getActualFee(amount);
		BigDecimal total = amount.add(fee);
		logger.info("[{}] withdraw fee={}, will freeze {} + {} = {}...", traceId, fee, amount, fee, total);
		accountService.freeze(traceId, FlowType.WITHDRAW_FREEZE, userId, currency.getName(), total);
		WithdrawRequest req = new WithdrawRequest();
		req.userId = userId;
		req.currency = currency.getName();
		req.amount = amount;
		req.withdrawFee = fee;
		req.encryptedToAddress = addr.encryptedAddress;
		// The new request starts SUBMITTED; setWithdrawRequestStatus and the wallet methods move
		// it on from there.
		req.status = WithdrawStatus.SUBMITTED;
		req.errorMessage = "";
		req.errorCode = "";
		req.tx = "";
		db.save(req);
		return req;
	}

	public WithdrawFee withdrawOnTransactionFee(String traceId, WithdrawTxFeeBean txbean) {
		// Wallet fee reports are idempotent by uniqueId; a repeat returns the stored record and
		// transfers nothing.
		WithdrawFee wf = db.from(WithdrawFee.class).where("uniqueId = ?", txbean.uniqueId).first();
		if (wf != null) {
			logger.info("[{}] withdraw fee already saved: {}", traceId, wf);
			return wf;
		}
		// Both currency names are resolved before anything is saved; the results are discarded.
		Currency.valueOf(txbean.currency);
		Currency.valueOf(txbean.feeCurrency);
		wf = new WithdrawFee();
		wf.uniqueId = txbean.uniqueId;
		wf.blockHash = txbean.blockHash;
		wf.blockHeight = txbean.blockHeight;
		wf.tx = txbean.tx;
		wf.currency = txbean.currency;
		wf.feeAmount = txbean.feeAmount;
		wf.feeCurrency = txbean.feeCurrency;
		db.save(wf);
		logger.info("[{}] withdraw fee was saved: {}", traceId, wf);
		// transfer cost to debt:
		TransferUserBean bean = new TransferUserBean();
		bean.flowType = FlowType.WITHDRAW_COST;
		bean.currency = txbean.feeCurrency;
		bean.fromUserId = withdrawCostUser.id;
		bean.toUserId = debtUser.id;
		bean.amount = txbean.feeAmount;
		accountService.transferBetweenUsers(traceId, bean);
		return wf;
	}
}
