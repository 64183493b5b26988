package com.dallevex.crypto.clearing;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.ClearingType;
import com.dallevex.crypto.enums.MatchResultType;
import com.dallevex.crypto.enums.MatchType;
import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.order.OrderService;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.ClearingRecord;
import com.dallevex.crypto.store.model.ClearingResult;
import com.dallevex.crypto.store.model.MatchDetail;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.Symbol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns matching-engine results into clearing records and order status updates. The class-level
 * transaction covers the dedup row, the clearing records and the match details, so a throw
 * anywhere rolls all of them back and a redelivered message is processed again.
 */
@Component
@Transactional
public class ClearingMatchHandler extends AbstractDbService {

	@Autowired
	SpotAccountService accountService;

	@Autowired
	UserService userService;

	@Autowired
	OrderService orderService;

	@Autowired
	FeeService feeService;

	User[] feeUsers;

	// map key = currency name, value = Array of fee user accounts:
	Map<String, SpotAccount[]> feeAccountsMap = new ConcurrentHashMap<>();

	@PostConstruct
	public void init() {
		// Fails startup if there are no fee users. Every fee-user index below is taken modulo this
		// array's length, which would divide by zero on an empty array.
		List<User> feeUsers = this.userService.getUsersByType(UserType.TRADE_FEE);
		if (feeUsers.isEmpty()) {
			throw new IllegalArgumentException("No fee user found in db.");
		}
		// This array's order fixes which index means which fee user, here and in every cached
		// account array.
		this.feeUsers = feeUsers.toArray(new User[feeUsers.size()]);
	}

	// process matched ///////////////////////////////////////////////////////////

	@MetricWith("clearing_matched")
	public ClearingRecord[] processMatched(MatchMessage message) {
		if (checkAndSaveClearingResult(message.traceId, message.orderId, message.symbol, message.hashStatus,
				MatchResultType.MATCHED)) {
			return doProcessMatched(message);
		}
		// duplicate:
		return null;
	}

	/**
	 * Rotating cursor used only to pick the account that pays a maker rebate.
	 */
	int chooseNextFeeUser = 0;

	// increase the userIndex to distribute the bonus to each user:
	int nextFeeUserIndex() {
		// With 3 fee users, successive calls return 1, 2, 0, 1…, so the first rebate comes from
		// index 1, not 0.
		this.chooseNextFeeUser++;
		this.chooseNextFeeUser %= this.feeUsers.length;
		return this.chooseNextFeeUser % this.feeUsers.length;
	}

	/**
	 * Caches, per currency name, the SPOT_AVAILABLE account of every fee user in feeUsers order.
	 * userIndex must be in [0, feeUsers.length). Only userId and id of the cached accounts are
	 * read here.
	 */
	SpotAccount getFeeAccount(Currency currency, int userIndex) {
		SpotAccount[] accounts = this.feeAccountsMap.get(currency.getName());
		if (accounts == null) {
			accounts = Arrays.stream(this.feeUsers)
					.map(u -> this.accountService.getSpotAccount(u.id, currency, AccountType.SPOT_AVAILABLE))
					.toArray(SpotAccount[]::new);
			this.feeAccountsMap.put(currency.getName(), accounts);
		}
		return accounts[userIndex];
	}

	ClearingRecord buildClearingRecord(ClearingType type, TransferType transfer, long takerOrderId, long makerOrderId,
			Currency currency, long fromUserId, long fromAccountId, long toUserId, long toAccountId,
			BigDecimal transferAmount) {
		ClearingRecord cr = new ClearingRecord();
		cr.type = type;
		cr.transfer = transfer;
		cr.takerOrderId = takerOrderId;
		cr.makerOrderId = makerOrderId;
		cr.currency = currency.getName();
		cr.fromUserId = fromUserId;
		cr.fromAccountId = fromAccountId;
		cr.toUserId = toUserId;
		cr.toAccountId = toAccountId;
		cr.transferAmount = transferAmount;
		// No balance moves here; records are saved with done=false and carry only the transfer to
		// perform.
		cr.done = false;
		return cr;
	}

	// set the order status value for the original clearing record
	ClearingRecord appendTakerStatus(ClearingRecord cr, OrderStatus status, BigDecimal addFilledAmount,
			BigDecimal addFee) {
		// Values are stored as given. Unfreeze and cancel records pass null, so they carry only a
		// status.
		cr.takerOrderStatus = status;
		cr.takerFilledAmount = addFilledAmount;
		cr.takerFee = addFee;
		return cr;
	}

	ClearingRecord appendMakerStatus(ClearingRecord cr, OrderStatus status, BigDecimal addFilledAmount,
			BigDecimal addFee) {
		cr.makerOrderStatus = status;
		cr.makerFilledAmount = addFilledAmount;
		cr.makerFee = addFee;
		return cr;
	}

	// available account receiving the currency the order gets:
	long getAvailableAccountIdByOrder(Order order, Symbol symbol) {
		// A buy receives base and a sell receives quote. Cancel types own no accounts here and
		// throw.
		switch (order.type) {
		case BUY_LIMIT:
		case BUY_MARKET:
			return this.accountService.getSpotAccountId(order.userId, symbol.base.name, AccountType.SPOT_AVAILABLE);
		case SELL_LIMIT:
		case SELL_MARKET:
			return this.accountService.getSpotAccountId(order.userId, symbol.quote.name, AccountType.SPOT_AVAILABLE);
		case CANCEL_BUY:
		case CANCEL_SELL:
		default:
			throw new RuntimeException("Not implemented order type: " + order.type);
		}
	}

	// frozen account paying the currency the order gives:
	long getFrozenAccountIdByOrder(Order order, Symbol symbol) {
		// A buy pays from frozen quote and a sell pays from frozen base.
		switch (order.type) {
		case BUY_LIMIT:
		case BUY_MARKET:
			return this.accountService.getSpotAccountId(order.userId, symbol.quote.name, AccountType.SPOT_FROZEN);
		case SELL_LIMIT:
		case SELL_MARKET:
			return this.accountService.getSpotAccountId(order.userId, symbol.base.name, AccountType.SPOT_FROZEN);
		case CANCEL_BUY:
		case CANCEL_SELL:
		default:
			throw new RuntimeException("Not implemented order type: " + order.type);
		}
	}

	/**
	 * Clamps a negative rate, i.e. a rebate, to zero, so a taker charged the maker rate never
	 * receives money.
	 */
	BigDecimal nonNegative(BigDecimal val) {
		if (val.signum() < 0)
			return BigDecimal.ZERO;
		return val;
	}

	/**
	 * Each matched record yields a match transfer in both currencies, the taker fee, and either
	 * the maker fee or a maker rebate, plus two match details. One leftover-unfreeze record for
	 * the taker may follow. All of it is saved together at the end.
	 */
	ClearingRecord[] doProcessMatched(MatchMessage message) {
		// One timestamp, so every fee rate in this message is looked up for the same instant.
		long now = System.currentTimeMillis();
		// get taker order:
		Order takerOrder = this.orderService.getOrderById(message.orderId);
		// feature flag 4 marks a hidden order:
		boolean takerHidden = OrderFeature.hasFeature(takerOrder.features, OrderFeature.HIDDEN);
		Symbol symbol = Symbol.valueOf(takerOrder.symbol);
		ClearingRecord cr = null;
		List<ClearingRecord> clearingRecords = new ArrayList<>();
		List<MatchDetail> matchDetails = new ArrayList<>();
		// there is at least one matched record:
		if (message.hasMatchRecord()) {
			// get an index for the fee user account to receive the fee:
			int userIndex = (int) (message.orderId % this.feeUsers.length);
			// The same taker order always feeds the same fee user. For example, with 3 fee users
			// order 10 pays to index 1.
			SpotAccount baseFeeAccount = getFeeAccount(symbol.base, userIndex);
			SpotAccount quoteFeeAccount = getFeeAccount(symbol.quote, userIndex);
			// available/frozen account id for taker order:
			long takerAvailableAccountId = getAvailableAccountIdByOrder(takerOrder, symbol);
			long takerFrozenAccountId = getFrozenAccountIdByOrder(takerOrder, symbol);
			BigDecimal takerBidNormalRate = this.feeService.getTakerFeeRate(now, takerOrder.symbol, takerOrder.userId);
			// against a hidden maker, a non-hidden taker pays the maker fee rate:
			BigDecimal takerBidHiddenRate = takerHidden ? takerBidNormalRate
					: nonNegative(this.feeService.getMakerFeeRate(now, takerOrder.symbol, takerOrder.userId));
			for (MatchMessage.MatchedRecord record : message.getMatchedRecords()) {
				// init match details.
				BigDecimal amount = record.matchAmount;
				Order makerOrder = this.db.get(Order.class, record.makerOrderId);
				boolean makerHidden = OrderFeature.hasFeature(makerOrder.features, OrderFeature.HIDDEN);
				// Against a hidden maker the roles' rates swap. The taker pays its maker rate,
				// clamped at zero, and the maker pays its taker rate. A hidden taker keeps its
				// normal taker rate.
				BigDecimal takerRate = makerHidden ? takerBidHiddenRate : takerBidNormalRate;
				BigDecimal makerRate = makerHidden
						? this.feeService.getTakerFeeRate(now, takerOrder.symbol, makerOrder.userId)
						: this.feeService.getMakerFeeRate(now, takerOrder.symbol, makerOrder.userId);
				BigDecimal makerReturnRate = null;
				// A negative maker rate is a rebate. The maker fee becomes zero, and the absolute
				// value is paid out of a fee account by a *_FEE_RETURN record. With rate -0.0002
				// on 0.2 base, the return is 0.00004 and the recorded maker fee is -0.00004.
				if (makerRate.signum() < 0) {
					makerReturnRate = makerRate.negate();
					makerRate = BigDecimal.ZERO;
				}
				// For example, price 50000 × amount 0.2 = 10000 quote.
				BigDecimal priceMultiplyAmount = record.matchPrice.multiply(amount); // quote
				// A buying maker means the taker sells. The taker fee is taken in quote and the
				// maker fee in base.
				switch (makerOrder.type) {
				case BUY_LIMIT:
					BigDecimal takerQuoteFee = takerRate.multiply(priceMultiplyAmount);
					BigDecimal makerBaseFee = makerRate.multiply(amount);
					BigDecimal makerBaseReturnFee = makerReturnRate == null ? null : makerReturnRate.multiply(amount);
					this.logger.info("[{}] taker fee: {} {}, maker fee: {} {}", message.traceId, symbol.quote,
							takerQuoteFee, symbol.base,
							makerBaseReturnFee == null ? makerBaseFee : makerBaseReturnFee.negate());

					// 1. taker sell quote currency:
					long makerQuoteFrozenAccountId = this.accountService.getSpotAccountId(makerOrder.userId,
							symbol.quote.name, AccountType.SPOT_FROZEN);
					// The taker gets the net amount and record 3 sends the fee from the same maker
					// frozen account. Together they debit that account by exactly
					// priceMultiplyAmount, e.g. 9990 + 10 = 10000.
					cr = buildClearingRecord(ClearingType.QUOTE_MATCH, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																											// AVAILABLE
							// order ids:
							takerOrder.id, makerOrder.id,
							// total quote = price * amount
							symbol.quote,
							// from maker frozen: currency=quote, accountId=quote
							makerOrder.userId, makerQuoteFrozenAccountId,
							// to taker available: currency=quote, accountId= taker quote account
							takerOrder.userId, takerAvailableAccountId,
							// amount = total quote minus taker fee => 10000 * (1 - 0.1%) = 9990 =>
							priceMultiplyAmount.subtract(takerQuoteFee));
					// taker order status and filled quotes:
					appendTakerStatus(cr, message.takerStatus, record.matchAmount/* totalQuote */, takerQuoteFee);
					clearingRecords.add(cr);

					// 2. taker buy base currency:
					// 市价卖的时候 baseFrozedId 应该是 taker账户
					cr = buildClearingRecord(ClearingType.BASE_MATCH, TransferType.FROZEN_TO_AVAILABLE,
							// order ids:
							takerOrder.id, makerOrder.id,
							// total base = amount
							symbol.base,
							// from taker frozen: currency=base, accountId=taker base:
							takerOrder.userId, takerFrozenAccountId,
							// to maker available: currency=base, accountId=maker base:
							makerOrder.userId,
							this.accountService.getSpotAccountId(makerOrder.userId, symbol.base.name,
									AccountType.SPOT_AVAILABLE),
							// amount = total base minus maker fee => 0.2 * (1 - 0.05%) =>
							amount.subtract(makerBaseFee));
					// maker order status and filled bases:
					appendMakerStatus(cr, record.makerStatus, record.matchAmount/* totalBase */,
							makerBaseReturnFee == null ? makerBaseFee : makerBaseReturnFee.negate());
					// The maker's fee is stored as the charged fee, or as the negated rebate when
					// there is one.
					clearingRecords.add(cr);

					// save match details for tick info:
					matchDetails.add(buildMatchDetail(takerOrder.id, MatchType.TAKER, record.matchPrice,
							record.matchAmount, takerQuoteFee));
					matchDetails.add(buildMatchDetail(makerOrder.id, MatchType.MAKER, record.matchPrice,
							record.matchAmount, makerBaseReturnFee == null ? makerBaseFee : makerBaseReturnFee.negate()));

					// 3. taker pay quote currency fee => to fee user available:
					cr = buildClearingRecord(ClearingType.QUOTE_FEE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id,
							makerOrder.id, symbol.quote,
							// maker frozen quote => fee user available quote
							makerOrder.userId, makerQuoteFrozenAccountId,
							// fee user account id:
							quoteFeeAccount.userId, quoteFeeAccount.id, takerQuoteFee);
					clearingRecords.add(cr);
					// Without a rebate, the maker's base fee leaves taker frozen base next to
					// record 2, so taker frozen base drops by exactly amount. With a rebate,
					// makerBaseFee is zero and record 2 alone moves the full amount.
					if (makerBaseReturnFee == null) {
						// 4. maker pay base currency fee => to fee user available:
						// 市价卖，应该是从 taker账户 到费用账户们
						cr = buildClearingRecord(ClearingType.BASE_FEE, TransferType.FROZEN_TO_AVAILABLE,
								// taker frozen base => fee user available base
								takerOrder.id, makerOrder.id, symbol.base, takerOrder.userId, takerFrozenAccountId,
								// fee user account id:
								baseFeeAccount.userId, baseFeeAccount.id, makerBaseFee);
						clearingRecords.add(cr);
					} else {
						// Rebates use the rotating index rather than userIndex, which spreads
						// payouts across fee users. Fee collection still uses userIndex.
						SpotAccount feeAccount = getFeeAccount(symbol.base, nextFeeUserIndex());
						// 4.1 platform account available base /fee-user-account-index => available
						// maker account
						cr = buildClearingRecord(ClearingType.BASE_FEE_RETURN, TransferType.AVAILABLE_TO_AVAILABLE,
								// from fee account:
								takerOrder.id, makerOrder.id, symbol.base, feeAccount.userId, feeAccount.id,
								// to maker account:
								makerOrder.userId,
								this.accountService.getSpotAccountId(makerOrder.userId, symbol.base.name,
										AccountType.SPOT_AVAILABLE),
								makerBaseReturnFee);
						clearingRecords.add(cr);
					}
					break;

				case BUY_MARKET:
				case SELL_MARKET:
					// Makers are always resting limit orders, so any other type means the message
					// is inconsistent.
					throw new RuntimeException("The type of maker cannot be market order.");
				// A selling maker means the taker buys. The taker fee is taken in base and the
				// maker fee in quote, mirroring the BUY_LIMIT case.
				case SELL_LIMIT:
					BigDecimal takerBaseFee = takerRate.multiply(amount);
					BigDecimal makerQuoteFee = makerRate.multiply(priceMultiplyAmount);
					BigDecimal makerQuoteReturnFee = makerReturnRate == null ? null
							: makerReturnRate.multiply(priceMultiplyAmount);
					this.logger.info("[{}] taker fee: {} {}, maker fee: {} {}", message.traceId, symbol.base,
							takerBaseFee, symbol.quote,
							makerQuoteReturnFee == null ? makerQuoteFee : makerQuoteReturnFee.negate());

					// 1. maker sell base currency:
					long makerBaseFrozenAccountId = this.accountService.getSpotAccountId(makerOrder.userId, symbol.base.name,
							AccountType.SPOT_FROZEN);
					// With record 3 taking the taker's base fee from the same maker frozen
					// account, the maker frozen base drops by exactly amount.
					cr = buildClearingRecord(ClearingType.BASE_MATCH, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																											// AVAILABLE
							// order ids:
							takerOrder.id, makerOrder.id,
							// total base = amount
							symbol.base,
							// from maker frozen: currency=base, accountId=base
							makerOrder.userId, makerBaseFrozenAccountId,
							// to taker available: currency=base, accountId= taker base account
							takerOrder.userId, takerAvailableAccountId,
							// amount = total base minus taker fee => 0.2 * (1 - 0.05%) = 0.199
							amount.subtract(takerBaseFee));
					// taker order status and filled quotes:
					appendTakerStatus(cr, message.takerStatus, record.matchAmount/* totalBase */, takerBaseFee);
					clearingRecords.add(cr);

					// 2. maker buy quote currency:
					cr = buildClearingRecord(ClearingType.QUOTE_MATCH, TransferType.FROZEN_TO_AVAILABLE,
							// order ids:
							takerOrder.id, makerOrder.id,
							// total quote = amount
							symbol.quote,
							// from taker frozen: currency=quote, accountId=taker quote:
							takerOrder.userId, takerFrozenAccountId,
							// to maker available: currency=quote, accountId=maker quote:
							makerOrder.userId,
							this.accountService.getSpotAccountId(makerOrder.userId, symbol.quote.name,
									AccountType.SPOT_AVAILABLE),
							// quote value and commission
							priceMultiplyAmount.subtract(makerQuoteFee));
					// maker order status and filled bases:
					appendMakerStatus(cr, record.makerStatus, record.matchAmount/* totalQuote */,
							makerQuoteReturnFee == null
							? makerQuoteFee
							: makerQuoteReturnFee.negate());
					clearingRecords.add(cr);

					// save match details for tick info:
					matchDetails.add(buildMatchDetail(takerOrder.id, MatchType.TAKER, record.matchPrice,
							record.matchAmount, takerBaseFee));
					matchDetails.add(
							buildMatchDetail(makerOrder.id, MatchType.MAKER, record.matchPrice, record.matchAmount,
									makerQuoteReturnFee == null ? makerQuoteFee : makerQuoteReturnFee.negate()));

					// 3. taker pay base currency fee => to fee user available:
					cr = buildClearingRecord(ClearingType.BASE_FEE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id,
							makerOrder.id, symbol.base,
							// maker frozen base => available base
							makerOrder.userId, makerBaseFrozenAccountId,
							// fee user account id:
							baseFeeAccount.userId, baseFeeAccount.id, takerBaseFee);
					clearingRecords.add(cr);
					// Without a rebate the maker's quote fee leaves taker frozen quote, so
					// together with record 2 that account drops by exactly priceMultiplyAmount.
					if (makerQuoteReturnFee == null) {
						// 4. maker pay quote currency fee => to fee user available:
						// 市价买的时候 quoteFrozedId 应该是 taker账户
						cr = buildClearingRecord(ClearingType.QUOTE_FEE, TransferType.FROZEN_TO_AVAILABLE,
								// taker frozen quote => available quote
								takerOrder.id, makerOrder.id, symbol.quote, takerOrder.userId, takerFrozenAccountId,
								// fee user account id:
								quoteFeeAccount.userId, quoteFeeAccount.id, makerQuoteFee);
						clearingRecords.add(cr);
					} else {
						SpotAccount feeAccount = getFeeAccount(symbol.quote, nextFeeUserIndex());
						// 4.1 platform account available quote /fee-user-account-index => available
						// maker account
						cr = buildClearingRecord(ClearingType.QUOTE_FEE_RETURN, TransferType.AVAILABLE_TO_AVAILABLE,
								// from fee account:
								takerOrder.id, makerOrder.id, symbol.quote, feeAccount.userId, feeAccount.id,
								// to maker account:
								makerOrder.userId,
								this.accountService.getSpotAccountId(makerOrder.userId, symbol.quote.name,
										AccountType.SPOT_AVAILABLE),
								makerQuoteReturnFee);
						clearingRecords.add(cr);
					}
					break;

				case CANCEL_BUY:
				case CANCEL_SELL:
					throw new RuntimeException("The type of maker cannot be cancel order.");
				default:
					throw new RuntimeException("Not implemented order type: " + makerOrder.type);
				}
			}
		}
		// Runs even when nothing matched. The market branches below always add a record, so a
		// market taker's final status is written even with no fill.
		if (takerOrder.type == OrderType.BUY_LIMIT) {
			// unfreeze remained quote, plus the quote frozen for an amount cancelled by
			// immediate-or-cancel or the match cap:
			BigDecimal unfreezeQuote = message.takerUnfreezeAmount == null ? message.takerUnfreezePrice
					: takerOrder.price.multiply(message.takerUnfreezeAmount).add(message.takerUnfreezePrice);
			if (unfreezeQuote != null && unfreezeQuote.signum() != 0) {
				cr = buildClearingRecord(ClearingType.QUOTE_UNFREEZE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id,
						0L, symbol.quote,
						// frozen => available
						takerOrder.userId, this.accountService.getSpotAccountId(takerOrder.userId, symbol.quote.name,
								AccountType.SPOT_FROZEN),
						takerOrder.userId,
						this.accountService.getSpotAccountId(takerOrder.userId, symbol.quote.name,
								AccountType.SPOT_AVAILABLE),
						unfreezeQuote);
				// keep the taker status:
				clearingRecords.add(cr);
			}
		} else if (takerOrder.type == OrderType.SELL_LIMIT) {
			// unfreeze the base of an amount cancelled by immediate-or-cancel or the match cap:
			if (message.takerUnfreezeAmount != null && message.takerUnfreezeAmount.signum() != 0) {
				cr = buildClearingRecord(ClearingType.BASE_UNFREEZE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id,
						0L, symbol.base, takerOrder.userId, getFrozenAccountIdByOrder(takerOrder, symbol), takerOrder.userId,
						this.accountService.getSpotAccountId(takerOrder.userId, symbol.base.name, AccountType.SPOT_AVAILABLE),
						message.takerUnfreezeAmount);
				clearingRecords.add(cr);
			}
		} else if (takerOrder.type == OrderType.BUY_MARKET) {
			// unfreeze remained quote:
			cr = buildClearingRecord(ClearingType.QUOTE_UNFREEZE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id, 0L,
					symbol.quote,
					// frozen => available
					takerOrder.userId, this.accountService.getSpotAccountId(takerOrder.userId, symbol.quote.name,
							AccountType.SPOT_FROZEN),
					takerOrder.userId,
					this.accountService.getSpotAccountId(takerOrder.userId, symbol.quote.name,
							AccountType.SPOT_AVAILABLE),
					message.takerUnfreezePrice);
			// keep the taker status:
			appendTakerStatus(cr, message.takerStatus, null, null);
			// Added whatever takerUnfreezePrice is. It is the only record carrying the taker
			// status when there were no matches.
			clearingRecords.add(cr);
		} else if (takerOrder.type == OrderType.SELL_MARKET) {
			// unfreeze remained base:
			cr = buildClearingRecord(ClearingType.BASE_UNFREEZE, TransferType.FROZEN_TO_AVAILABLE, takerOrder.id, 0L,
					symbol.base,
					// frozen base => available base
					takerOrder.userId, this.accountService.getSpotAccountId(takerOrder.userId, symbol.base.name,
							AccountType.SPOT_FROZEN),
					takerOrder.userId,
					this.accountService.getSpotAccountId(takerOrder.userId, symbol.base.name,
							AccountType.SPOT_AVAILABLE),
					message.takerUnfreezeAmount);
			// keep the taker status:
			appendTakerStatus(cr, message.takerStatus, null, null);
			clearingRecords.add(cr);
		} else {
			// Cancel orders never reach here as takers.
			throw new RuntimeException("Invalid taker order type: " + takerOrder.type);
		}
		ClearingRecord[] records = clearingRecords.toArray(new ClearingRecord[clearingRecords.size()]);
		this.logger.info("[{}] build {} clearing records.", message.traceId, records.length);
		if (this.logger.isDebugEnabled()) {
			for (ClearingRecord record : records) {
				this.logger.debug("[{}] build clearing record: {}", message.traceId, record);
			}
		}
		// The records are saved in list order. An exception here also rolls back the
		// ClearingResult written by checkAndSaveClearingResult.
		this.db.save(records);
		this.db.save(matchDetails.toArray(new MatchDetail[matchDetails.size()]));
		return records;
	}

	/**
	 * A negative fee means a rebate was paid.
	 */
	MatchDetail buildMatchDetail(long orderId, MatchType type, BigDecimal price, BigDecimal amount, BigDecimal fee) {
		MatchDetail md = new MatchDetail();
		md.orderId = orderId;
		md.type = type;
		md.price = price;
		md.amount = amount;
		md.fee = fee;
		return md;
	}

	// process cancellation //////////////////////////////////////////////////////

	/**
	 * processed cancelled successful.
	 * 
	 * @param message
	 */
	@MetricWith("clearing_cancelled")
	public ClearingRecord processCancelledOK(MatchMessage message) {
		// One ClearingResult per orderId, so a redelivered cancel result is ignored.
		if (checkAndSaveClearingResult(message.traceId, message.orderId, message.symbol, message.hashStatus,
				MatchResultType.CANCELLED)) {
			this.logger.info("[{} process cancelled ok: orderId = {}, cancelledLimitOrderId = {}.", message.traceId,
					message.orderId, message.cancelledOrderId);
			return doProcessCancelledOK(message);
		}
		return null;
	}

	@MetricWith("clearing_cancel_failed")
	public void processCancelledFailed(MatchMessage message) {
		if (checkAndSaveClearingResult(message.traceId, message.orderId, message.symbol, message.hashStatus,
				MatchResultType.CANCEL_FAILED)) {
			// update status of the cancel-order:
			this.logger.info("[{} process cancelled failed: orderId = {}, cancelledLimitOrderId = {}.", message.traceId,
					message.orderId, message.cancelledOrderId);
			doProcessCancelledFailed(message);
		}
	}

	/**
	 * Process cancel success clearing.
	 * 
	 * @param message
	 */
	ClearingRecord doProcessCancelledOK(MatchMessage message) {
		// get the order to cancel:
		Order order = this.db.get(Order.class, message.cancelledOrderId);
		// generate clearing record:
		ClearingRecord cr = null;
		Symbol symbol = Symbol.valueOf(order.symbol);
		// The stored order must agree with the engine's view. Any mismatch throws, rolling back
		// the dedup row too.
		if (order.type == OrderType.BUY_LIMIT) {
			// check price, should be same:
			if (!order.price.equals(message.cancelledOrderPrice)) {
				// BigDecimal.equals also compares scale, so 100 and 100.00 fail this check, unlike
				// the compareTo used for the status.
				this.logger.error("[{}] detect inconsistent: cancelled price = {} but limit order {} price = {}",
						message.traceId, message.cancelledOrderPrice, order.id, order.price);
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR);
			}
			// Leftover frozen quote of a buy limit order, e.g. price 100 × remaining 2 = 200
			// quote.
			BigDecimal unfreezedQuote = message.cancelledOrderPrice.multiply(message.cancelledOrderAmount);
			// unfreeze quote, quote frozen => available:
			OrderStatus finalStatus = order.amount.compareTo(message.cancelledOrderAmount) == 0
					? OrderStatus.FULLY_CANCELLED
					: OrderStatus.PARTIAL_CANCELLED;
			// A cancelled limit order is a resting maker, so the taker id is 0 and the status goes
			// on the maker side. An amount equal to the whole order means nothing was filled:
			// FULLY_CANCELLED, otherwise PARTIAL_CANCELLED.
			cr = buildClearingRecord(ClearingType.QUOTE_CANCELLED, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																										// AVAILABLE
					// order ids:
					0, order.id,
					// unfreeze currency and amount:
					symbol.quote, order.userId, this.accountService.getSpotAccountId(order.userId, symbol.quote.name,
							AccountType.SPOT_FROZEN),
					order.userId, this.accountService.getSpotAccountId(order.userId, symbol.quote.name,
							AccountType.SPOT_AVAILABLE),
					unfreezedQuote);
			// set maker order status/filled:
			appendMakerStatus(cr, finalStatus, null, null);
		} else if (order.type == OrderType.SELL_LIMIT) {
			if (!order.price.equals(message.cancelledOrderPrice)) {
				this.logger.error("[{}] detect inconsistent: cancelled price = {} but limit order {} price = {}",
						message.traceId, message.cancelledOrderPrice, order.id, order.price);
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR);
			}
			BigDecimal unfreezedBase = message.cancelledOrderAmount;
			// unfreeze base, base frozen => available:
			OrderStatus finalStatus = order.amount.compareTo(message.cancelledOrderAmount) == 0
					? OrderStatus.FULLY_CANCELLED
					: OrderStatus.PARTIAL_CANCELLED;
			cr = buildClearingRecord(ClearingType.BASE_CANCELLED, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																										// AVAILABLE
					// order ids:
					0, order.id,
					// unfreeze base currency and amount:
					symbol.base, order.userId, this.accountService.getSpotAccountId(order.userId, symbol.base.name,
							AccountType.SPOT_FROZEN),
					order.userId, this.accountService.getSpotAccountId(order.userId, symbol.base.name,
							AccountType.SPOT_AVAILABLE),
					unfreezedBase);
			// set maker order status/filled:
			appendMakerStatus(cr, finalStatus, null, null);
		} else if (order.type == OrderType.BUY_MARKET) {
			// For a market buy the price field holds the frozen quote. All of it is unfrozen and
			// the order is FULLY_CANCELLED as a taker.
			if (!order.price.equals(message.cancelledOrderPrice)) {
				this.logger.error("[{}] detect inconsistent: cancelled price = {} but market order {} price = {}",
						message.traceId, message.cancelledOrderPrice, order.id, order.price);
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR);
			}
			// unfreeze quote, quote frozen => available:
			cr = buildClearingRecord(ClearingType.QUOTE_CANCELLED, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																										// AVAILABLE
					// order ids:
					order.id, 0,
					// unfreeze quote currency and amount:
					symbol.quote, order.userId, this.accountService.getSpotAccountId(order.userId, symbol.quote.name,
							AccountType.SPOT_FROZEN),
					order.userId, this.accountService.getSpotAccountId(order.userId, symbol.quote.name,
							AccountType.SPOT_AVAILABLE),
					message.cancelledOrderPrice);
			// set taker order status/filled:
			appendTakerStatus(cr, OrderStatus.FULLY_CANCELLED, null, null);
		} else if (order.type == OrderType.SELL_MARKET) {
			// A market sell is checked on amount, and its whole amount of base is unfrozen.
			if (!order.amount.equals(message.cancelledOrderAmount)) {
				this.logger.error("[{}] detect inconsistent: cancelled amount = {} but market order {} amount = {}",
						message.traceId, message.cancelledOrderAmount, order.id, order.amount);
				throw new ApiException(ApiError.INTERNAL_SERVER_ERROR);
			}
			// unfreeze base, base frozen => available:
			cr = buildClearingRecord(ClearingType.BASE_CANCELLED, TransferType.FROZEN_TO_AVAILABLE, // FROZEN =>
																										// AVAILABLE
					// order ids:
					order.id, 0,
					// unfreeze base currency and amount:
					symbol.base, order.userId, this.accountService.getSpotAccountId(order.userId, symbol.base.name,
							AccountType.SPOT_FROZEN),
					order.userId, this.accountService.getSpotAccountId(order.userId, symbol.base.name,
							AccountType.SPOT_AVAILABLE),
					message.cancelledOrderAmount);
			// set taker order status/filled:
			appendTakerStatus(cr, OrderStatus.FULLY_CANCELLED, null, null);
		} else {
			this.logger.error("[{}] detect invalid order {}: type = {}", message.traceId, order.id, order.type);
			throw new ApiException(ApiError.INTERNAL_SERVER_ERROR);
		}
		// save clearing record:
		this.logger.info("[{}] generate clearing record: {}", message.traceId, cr);
		this.db.save(cr);
		// update the cancel-order:
		Order cancelOrder = this.db.get(Order.class, message.orderId);
		this.logger.info("[{}] cancel-order {} ok to cancel order {}: set cancel-order status {} -> {}",
				message.traceId, message.orderId, message.cancelledOrderId, cancelOrder.status,
				OrderStatus.CANCELLED_OK);
		// The cancel-order (message.orderId) is a separate order from the one it cancels. The
		// cancelled order's status travels on the clearing record instead.
		cancelOrder.status = OrderStatus.CANCELLED_OK;
		this.db.updateProperties(cancelOrder, "status", "updatedAt", "version");
		return cr;
	}

	void doProcessCancelledFailed(MatchMessage message) {
		Order cancelOrder = this.db.get(Order.class, message.orderId);
		this.logger.info("[{}] cancel-order {} failed to cancel order {}: set cancel-order status {} -> {}",
				message.traceId, message.orderId, message.cancelledOrderId, cancelOrder.status,
				OrderStatus.CANCELLED_FAILED);
		cancelOrder.status = OrderStatus.CANCELLED_FAILED;
		this.db.updateProperties(cancelOrder, "status", "updatedAt", "version");
	}

	/**
	 * Returns true only for the first result seen for an orderId, whatever its type. A later one
	 * is refused even if its hashStatus differs; the mismatch is only logged. The row is written
	 * in the caller's transaction.
	 */
	boolean checkAndSaveClearingResult(final String traceId, long orderId, String symbol, String hashStatus,
			MatchResultType type) {
		this.logger.info("[{}] check clearing result for order {}...", traceId, orderId);
		// Only orderId and hashStatus are loaded, as only these are compared.
		ClearingResult exist = this.db.select("orderId", "hashStatus").from(ClearingResult.class)
				.where("orderId = ?", orderId).first();
		if (exist != null) {
			// this is a duplicate and can be ignored:
			if (!exist.hashStatus.equals(hashStatus)) {
				this.logger.error(
						"[{}] inconsistent hashstatus (exist={}, current={}) of match when re-process MatchMessage for {} order {}",
						traceId, exist.hashStatus, hashStatus, symbol, orderId);
			} else {
				this.logger.info("[{}] skip: duplicate message for process match results of order: {}", traceId,
						orderId);
			}
			return false;
		}
		this.logger.info("[{}] save clearing result for order {}: type = {}", traceId, orderId, type);
		ClearingResult mr = new ClearingResult();
		mr.orderId = orderId;
		mr.symbol = symbol;
		mr.type = type;
		mr.hashStatus = hashStatus;
		mr.createdAt = System.currentTimeMillis();
		this.db.save(mr);
		return true;
	}

}
