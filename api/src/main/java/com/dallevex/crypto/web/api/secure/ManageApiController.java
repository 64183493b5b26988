/*
 * Exposes administrative HTTP endpoints under /manage that change fee rates, currencies, trading
 * symbols, and withdraw and deposit rules. They also force order cancellations, trigger account
 * snapshots, audit deposits and withdrawals, move or freeze balances, and change trader
 * permissions and levels. Most handlers check their input locally, then delegate to services
 * inherited from AbstractSecureApiController or to the injected ManageService, and answer
 * MAP_RESULT_TRUE when nothing throws. Currency and symbol creation follow a fixed order: build
 * the entity, validate it together with every existing entry, save it, then reload the loader. The
 * nested static classes are JSON request bodies.
 */
package com.dallevex.crypto.web.api.secure;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.bean.CurrencyBean;
import com.dallevex.crypto.bean.DepositRuleBean;
import com.dallevex.crypto.bean.LevelFeeRateBean;
import com.dallevex.crypto.bean.SymbolCreateBean;
import com.dallevex.crypto.bean.SymbolFeeRateBean;
import com.dallevex.crypto.bean.SymbolUpdateBean;
import com.dallevex.crypto.bean.UserFeeRateBean;
import com.dallevex.crypto.bean.WithdrawRuleBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.enums.WithdrawStatus;
import com.dallevex.crypto.order.ValidatedOrderBean;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.WithdrawRule;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.DatabaseSymbolLoader;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.symbol.SymbolLoader;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.util.RandomUtil;
import com.dallevex.crypto.wallet.DepositRules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/manage")
public class ManageApiController extends AbstractSecureApiController {

	/**
	 * Set once at startup by initManageApi and left null until then.
	 */
	User manager = null;

	@Autowired
	ManageService manageService;

	@Autowired
	DatabaseSymbolLoader dbSymbolLoader;

	/**
	 * Runs after dependency injection, so the inherited userService is already available when the
	 * MANAGER-type user is looked up.
	 */
	@PostConstruct
	public void initManageApi() {
		this.manager = userService.getUniqueUserByType(UserType.MANAGER);
	}

	// fee ////////////////////////////////////////////////////////////////////

	@GetMapping("/fee/default")
	public FeeService.FeeRateBean feeRateGetDefaultFeeRate() {
		return feeService.getDefaultFeeRate();
	}

	/**
	 * The fee-rate create and delete endpoints pass the id or body straight to ManageService with
	 * no local checks. They report success once the service call returns without throwing.
	 */
	@PostMapping("/fee/symbol/{id}/delete")
	public Map<String, Boolean> feeSymbolFeeRatesDelete(@PathVariable("id") long id) {
		this.manageService.deleteSymbolFeeRate(id);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/fee/symbol/create")
	public Map<String, Boolean> feeSymbolFeeRatesCreate(@RequestBody SymbolFeeRateBean symbolFeeRateBean) {
		this.manageService.createSymbolFeeRate(symbolFeeRateBean);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/fee/level/{id}/delete")
	public Map<String, Boolean> feeLevelFeeRatesDelete(@PathVariable("id") long id) {
		this.manageService.deleteLevelFeeRate(id);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/fee/level/create")
	public Map<String, Boolean> feeLevelFeeRatesCreate(@RequestBody LevelFeeRateBean levelFeeRateBean) {
		this.manageService.createLevelFeeRate(levelFeeRateBean);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/fee/user/{id}/delete")
	public Map<String, Boolean> feeUserFeeRatesDelete(@PathVariable("id") long id) {
		this.manageService.deleteUserFeeRate(id);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/fee/user/create")
	public Map<String, Boolean> feeUserFeeRatesCreate(@RequestBody UserFeeRateBean userFeeRateBean) {
		this.manageService.createUserFeeRate(userFeeRateBean);
		return MAP_RESULT_TRUE;
	}

	// currency ///////////////////////////////////////////////////////////////

	@PostMapping("/currency/create")
	public Map<String, Boolean> currencyCreate(@RequestBody CurrencyBean bean) {
		CurrencyEntity entity = new CurrencyEntity();
		bean.copyPropertiesTo(entity);
		// StringUtils.isEmpty is true for both null and "", so a missing xpub key is stored as an
		// empty string instead of being encrypted.
		entity.encryptedXpubKey = StringUtils.isEmpty(bean.xpubKey) ? "" : EncryptService.encrypt(bean.xpubKey);
		// The loader's currencies are copied into a new list so the candidate can be validated
		// alongside them without adding it to the loader's own list.
		List<CurrencyEntity> all = new ArrayList<>(this.dbSymbolLoader.getCurrencies());
		all.add(entity);
		// Validation runs before save, so a currency rejected here is never written to the
		// database.
		SymbolLoader.validateCurrencies(all);
		this.dbSymbolLoader.save(entity);
		// Reloading after the save makes the loader's in-memory definitions include the new
		// currency before trade-fee accounts are initialized for it.
		this.dbSymbolLoader.reload();
		// initialize currency in existing trade fee user:
		this.accountService.initSpotAccountsForUsers(this.userService.getUsersByType(UserType.TRADE_FEE), bean.name,
				AccountType.SPOT_AVAILABLE);
		return MAP_RESULT_TRUE;
	}

	@GetMapping("/currency/{currency}/withdraw/rule")
	public WithdrawRuleBean currencyWithdrawGetRule(@PathVariable("currency") String currency) {
		WithdrawRule rule = this.walletService.withdrawGetRules(Currency.valueOf(currency));
		// With no stored rule the caller still receives a complete bean: withdrawals disabled and
		// every amount zero.
		if (rule == null) {
			// create a default disabled rule:
			rule = new WithdrawRule();
			rule.withdrawDisabled = true;
			rule.minimumAmount = BigDecimal.ZERO;
			rule.minimumFee = BigDecimal.ZERO;
			rule.maximumFee = BigDecimal.ZERO;
			rule.feeRate = BigDecimal.ZERO;
		}
		WithdrawRuleBean bean = new WithdrawRuleBean();
		bean.copyPropertiesFrom(rule);
		return bean;
	}

	@PostMapping("/currency/{currency}/withdraw/rule")
	public Map<String, Boolean> currencyWithdrawSetRule(@PathVariable("currency") String currencyCode,
			@RequestBody WithdrawRuleBean bean) {
		Currency currency = Currency.valueOf(currencyCode);
		// minimumAmount must be strictly positive, while feeRate, minimumFee and maximumFee may be
		// zero. All checks run before the service is called, so a rejected body changes nothing.
		if (bean.minimumAmount.signum() <= 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "minimumAmount", "minimumAmount must be greater than zero.");
		}
		if (bean.feeRate.signum() < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "feeRate", "feeRate must be equal or greater than zero.");
		}
		if (bean.minimumFee.signum() < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "minimumFee", "minimumFee must be equal or greater than zero.");
		}
		if (bean.maximumFee.signum() < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "maximumFee", "maximumFee must be equal or greater than zero.");
		}
		// Equal fee bounds pass, for example minimumFee 1 and maximumFee 1. Values of 0.5 and 0.2
		// fail here and report the error on maximumFee.
		if (bean.minimumFee.compareTo(bean.maximumFee) > 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "maximumFee", "maximumFee must be equal or greater than minimumFee.");
		}
		this.walletService.updateWithdrawRule(currency, bean);
		return MAP_RESULT_TRUE;
	}

	@GetMapping("/currency/{currency}/deposit/rules")
	public Map<String, List<DepositRuleBean>> currencyDepositGetRules(@PathVariable("currency") String currency) {
		List<DepositRuleBean> rules = this.walletService.depositGetRules(Currency.valueOf(currency));
		return MapUtil.of("rules", rules);
	}

	@PostMapping("/currency/{currency}/deposit/rules")
	public Map<String, Integer> currencyDepositSetRules(@PathVariable("currency") String currency,
			@RequestBody DepositRules rules) {
		// The response carries the count returned by depositSetRules, not the rules themselves.
		int ruleCount = this.walletService.depositSetRules(Currency.valueOf(currency), rules.rules);
		return MapUtil.of("rules", ruleCount);
	}

	// symbol /////////////////////////////////////////////////////////////////

	@PostMapping("/symbol/create")
	public Map<String, Boolean> symbolCreate(@RequestBody SymbolCreateBean bean) {
		SymbolEntity entity = new SymbolEntity();
		bean.copyPropertiesTo(entity);
		// As in currencyCreate, the new symbol is validated in a copy of the symbol list together
		// with the loaded currencies, and only then saved and reloaded.
		List<SymbolEntity> all = new ArrayList<>(this.dbSymbolLoader.getSymbols());
		all.add(entity);
		SymbolLoader.validateSymbols(this.dbSymbolLoader.getCurrencies(), all);
		this.dbSymbolLoader.save(entity);
		this.dbSymbolLoader.reload();
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/symbol/{symbol}/update")
	public Map<String, Boolean> symbolUpdate(@PathVariable("symbol") String symbolName,
			@RequestBody SymbolUpdateBean bean) {
		Symbol.valueOf(symbolName);
		// Unlike symbolCreate, this list is not copied. The matched entity is edited in place, and
		// the same list, now holding the edited entity, is validated at the later call.
		List<SymbolEntity> all = this.dbSymbolLoader.getSymbols();
		// A symbol name matches when it equals baseName + "_" + quoteName. Optional.get throws
		// NoSuchElementException when no entity matches.
		SymbolEntity entity = all.stream().filter(s -> symbolName.equals(s.baseName + "_" + s.quoteName)).findFirst()
				.get();
		long now = System.currentTimeMillis();
		// startTime is locked once the start has passed or falls within 3,600,000 ms (one hour) of
		// now. For example, with now = 1,000,000 and entity.startTime = 2,000,000, the start is
		// below 4,600,000, so any different bean.startTime is rejected. Resending the same value
		// passes.
		if (entity.startTime < now + 3600_000L && bean.startTime != entity.startTime) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "startTime",
					"Cannot update startTime because already started or start in 1 hour.");
		}
		// An endTime of zero or less skips this check. Otherwise the same one-hour lock applies as
		// for startTime.
		if (entity.endTime > 0 && entity.endTime < now + 3600_000L && bean.endTime != entity.endTime) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "endTime",
					"Cannot update endTime because already ended or end in 1 hour.");
		}
		// Properties are copied only after both time-window checks have passed.
		bean.copyPropertiesTo(entity);
		SymbolLoader.validateSymbols(this.dbSymbolLoader.getCurrencies(), all);
		this.dbSymbolLoader.update(entity);
		return MAP_RESULT_TRUE;
	}

	// order //////////////////////////////////////////////////////////////////

	@PostMapping("/orders/{orderId}/cancel")
	public Order orderForceCancel(@PathVariable("orderId") long orderId) throws InterruptedException {
		Order targetOrder = this.orderService.getOrderById(orderId);
		ValidatedOrderBean bean = new ValidatedOrderBean();
		bean.targetOrderId = orderId;
		bean.source = "SUPPORT";
		// Buy orders map to CANCEL_BUY and sell orders to CANCEL_SELL. Cancel orders and any other
		// type are rejected with the same PARAMETER_INVALID error.
		switch (targetOrder.type) {
		case BUY_LIMIT:
		case BUY_MARKET:
			bean.type = OrderType.CANCEL_BUY;
			break;
		case SELL_LIMIT:
		case SELL_MARKET:
			bean.type = OrderType.CANCEL_SELL;
			break;
		case CANCEL_BUY:
		case CANCEL_SELL:
			throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Unsupported order type.");
		default:
			throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Unsupported order type.");
		}
		// The cancellation is issued for the order's owner, targetOrder.userId, with a fixed
		// reason label and the "SUPPORT" source.
		return this.orderService.cancelOrder("MANAGE_FORCE_CANCEL", targetOrder.userId, orderId, bean.source);
	}

	// snapshot ///////////////////////////////////////////////////////////////

	@PostMapping("/snapshot/daily")
	public Map<String, Boolean> snapshotDumpForDaily(@RequestBody Map<String, String> body) {
		// A body without a currency key sends an empty string to the service rather than null. The
		// daily and now endpoints differ only in the boolean flag passed.
		String currency = body.getOrDefault("currency", "");
		this.manageService.dumpSpotAccounts(currency, true);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/snapshot/now")
	public Map<String, Boolean> snapshotDumpNow(@RequestBody Map<String, String> body) {
		String currency = body.getOrDefault("currency", "");
		this.manageService.dumpSpotAccounts(currency, false);
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/snapshot/delete")
	public Map<String, Boolean> snapshotDelete(@RequestBody Map<String, String> body) {
		// Map.get returns null when the body has no table key, and that null is passed on
		// unchanged.
		String table = body.get("table");
		this.manageService.deleteSpotAccountSnapshot(table);
		return MAP_RESULT_TRUE;
	}

	// deposit /////////////////////////////////////////////////////////////////

	@PostMapping("/deposits/{id}/audit/{status}")
	public Map<String, Boolean> depositAudit(@PathVariable("id") long depositId,
			@PathVariable("status") boolean status) {
		// Each audit call gets a fresh trace id that is passed on to the wallet service.
		String traceId = RandomUtil.createTraceId(0);
		this.walletService.depositManagerApprove(traceId, depositId, status);
		return MAP_RESULT_TRUE;
	}

	// withdraw ////////////////////////////////////////////////////////////////

	@PostMapping("/withdraws/{withdrawRequestId}/audit/{status}")
	public Map<String, Boolean> withdrawAudit(@PathVariable("withdrawRequestId") long withdrawRequestId,
			@PathVariable("status") boolean status) {
		// true approves by moving the request to WAITING_FOR_WALLET, false denies it. The call
		// names WAITING_FOR_APPROVAL as the expected current status and leaves the error code and
		// message blank.
		WithdrawStatus toStatus = status ? WithdrawStatus.WAITING_FOR_WALLET : WithdrawStatus.DENIED;
		String traceId = RandomUtil.createTraceId(0);
		this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId, WithdrawStatus.WAITING_FOR_APPROVAL,
				toStatus, "", "");
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/withdraws/{withdrawRequestId}/check")
	public Map<String, Boolean> withdrawSetCheckResult(@PathVariable("withdrawRequestId") long withdrawRequestId,
			@RequestBody WithdrawCheckBean bean) {
		// The body is validated first, so a failed check without error details is rejected before
		// any status change.
		bean.validate();
		String traceId = RandomUtil.createTraceId(0);
		// All three outcomes start from SUBMITTED. Success with needReview goes to
		// WAITING_FOR_APPROVAL, success without review goes to WAITING_FOR_WALLET, and failure
		// goes to DENIED with the supplied error fields. needReview is ignored when success is
		// false.
		if (bean.success) {
			if (bean.needReview) {
				this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId, WithdrawStatus.SUBMITTED,
						WithdrawStatus.WAITING_FOR_APPROVAL, "", "");
			} else {
				this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId, WithdrawStatus.SUBMITTED,
						WithdrawStatus.WAITING_FOR_WALLET, "", "");
			}
		} else {
			this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId, WithdrawStatus.SUBMITTED,
					WithdrawStatus.DENIED, bean.errorCode, bean.errorMessage);
		}
		return MAP_RESULT_TRUE;
	}

	@PostMapping("/withdraws/{withdrawRequestId}/review")
	public Map<String, Boolean> withdrawSetReviewResult(@PathVariable("withdrawRequestId") long withdrawRequestId,
			@RequestBody WithdrawReviewBean bean) {
		bean.validate();
		String traceId = RandomUtil.createTraceId(0);
		// Reviews start from WAITING_FOR_APPROVAL and reach the same targets as withdrawAudit, but
		// a denial here records the body's error code and message.
		if (bean.approved) {
			this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId,
					WithdrawStatus.WAITING_FOR_APPROVAL, WithdrawStatus.WAITING_FOR_WALLET, "", "");
		} else {
			this.walletService.setWithdrawRequestStatus(traceId, withdrawRequestId,
					WithdrawStatus.WAITING_FOR_APPROVAL, WithdrawStatus.DENIED, bean.errorCode, bean.errorMessage);
		}
		return MAP_RESULT_TRUE;
	}

	// account ////////////////////////////////////////////////////////////////

	@GetMapping("/users/{userId}/accounts/{currency}")
	public Map<String, List<SpotAccount>> accountGetUserAccounts(@PathVariable("userId") long userId,
			@PathVariable("currency") String currency) {
		// The result is discarded; the call only applies whatever checking Currency.valueOf
		// performs on the path value.
		Currency.valueOf(currency);
		User user = this.userService.getUserById(userId);
		// Only TRADER users' accounts can be read here; any other user type is rejected.
		if (user.type != UserType.TRADER) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "userId", "not a valid trader user.");
		}
		return MapUtil.of("accounts", this.accountService.getSpotAccountsByUser(userId, currency));
	}

	@PostMapping("/accounts/transfer")
	public Map<String, SpotAccount> accountTransfer(@RequestBody TransferBean bean, HttpServletRequest request) {
		// HttpServletRequest.getHeader returns null when the API-UNIQUE-ID header is absent, and
		// that value is passed to the service as is. The same holds for freeze and unfreeze.
		return this.manageService.transfer(bean, request.getHeader("API-UNIQUE-ID"));
	}

	@PostMapping("/accounts/freeze")
	public Map<String, BigDecimal> accountFreezeUserAccount(@RequestBody FrozenBean bean, HttpServletRequest request) {
		return this.manageService.freezeUserAccount(bean, request.getHeader("API-UNIQUE-ID"));
	}

	@PostMapping("/accounts/unfreeze")
	public Map<String, BigDecimal> accountUnfreezeUserAccount(@RequestBody FrozenBean bean, HttpServletRequest request) {
		return this.manageService.unfreezeUserAccount(bean, request.getHeader("API-UNIQUE-ID"));
	}

	// user ///////////////////////////////////////////////////////////////////

	@PostMapping("/users/enable")
	public User userEnableUser(@RequestBody EnableUser u) {
		User user = this.userService.getUserById(u.userId);
		// Only TRADER users can have permissions changed; other types are rejected with
		// INTERNAL_SERVER_ERROR.
		if (user.type != UserType.TRADER) {
			throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, null, "Cannot enable/disable a non-trade user.");
		}
		// All four flags are overwritten from the body. A boolean field omitted from the JSON
		// keeps its Java default of false and so clears that permission.
		user.internal = u.internal;
		user.canSignin = u.canSignin;
		user.canTrade = u.canTrade;
		user.canWithdraw = u.canWithdraw;
		this.userService.updateUserPermission(user);
		// The response is the same user object that was just modified and passed to
		// updateUserPermission.
		return user;
	}

	@PostMapping("/users/{userId}/levels/{level}")
	public User userUpdateLevel(@PathVariable("userId") long userId, @PathVariable("level") int level) {
		// Level changes are delegated entirely to the user service, which returns the user sent
		// back in the response.
		return this.userService.updateTraderUserLevel(userId, level);
	}

	// check ///////////////////////////////////////////////////////////////////
	@GetMapping("/exists")
	public Map<String, Boolean> unreplayExist(@RequestParam("uniqueId") String uniqueId) {
		// The map from ManageService is returned unchanged.
		return manageService.unreplayExist(uniqueId);
	}

	// inner class ////////////////////////////////////////////////////////////

	public static class EnableUser {

		/**
		 * Target user and the permission flags that userEnableUser copies onto that user.
		 */
		public long userId;
		public boolean internal;
		public boolean canSignin;
		public boolean canTrade;
		public boolean canWithdraw;
	}

	/**
	 * Body shared by the freeze and unfreeze endpoints; flowType is forwarded to ManageService
	 * with the amount.
	 */
	public static class FrozenBean {
		public long userId;
		public String currency;
		public BigDecimal amount;
		public FlowType flowType;
	}

	/**
	 * Body for moving an amount of one currency from one user to another, labelled with a flow
	 * type and a description.
	 */
	public static class TransferBean {
		public long fromUserId;
		public long toUserId;
		public String currency;
		public BigDecimal amount;
		public FlowType flowType;
		public String description;
	}

	/**
	 * Body for the manual review of a withdraw request waiting for approval.
	 */
	public static class WithdrawReviewBean {
		public boolean approved;
		public String errorCode;
		public String errorMessage;

		/**
		 * When approved is false, errorCode and errorMessage must each be non-null and non-empty.
		 * When approved is true, both are ignored.
		 */
		public void validate() {
			if (!this.approved) {
				if (this.errorCode == null || this.errorCode.isEmpty()) {
					throw new ApiException(ApiError.PARAMETER_INVALID, "errorCode",
							"errorCode must be set when result is DENIED.");
				}
				if (this.errorMessage == null || this.errorMessage.isEmpty()) {
					throw new ApiException(ApiError.PARAMETER_INVALID, "errorMessage",
							"errorMessage must be set when result is DENIED.");
				}
			}
		}
	}

	/**
	 * Body for the automated check result of a submitted withdraw request; needReview matters only
	 * when success is true.
	 */
	public static class WithdrawCheckBean {
		public boolean success;
		public boolean needReview;
		public String errorCode;
		public String errorMessage;

		/**
		 * Mirrors WithdrawReviewBean.validate: a failed check must carry both error fields because
		 * it leads to DENIED.
		 */
		public void validate() {
			if (!this.success) {
				if (this.errorCode == null || this.errorCode.isEmpty()) {
					throw new ApiException(ApiError.PARAMETER_INVALID, "errorCode",
							"errorCode must be set when result is DENIED.");
				}
				if (this.errorMessage == null || this.errorMessage.isEmpty()) {
					throw new ApiException(ApiError.PARAMETER_INVALID, "errorMessage",
							"errorMessage must be set when result is DENIED.");
				}
			}
		}
	}
}
