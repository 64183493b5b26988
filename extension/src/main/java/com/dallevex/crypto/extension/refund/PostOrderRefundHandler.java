/*
 * After an order is processed, refunds part of its trading fee and instead charges the user a
 * percentage of that fee's value in a configured currency. postProcess picks the fee currency from
 * the order side and skips zero fees and orders that already have an ExtOrderFeeRefund row. It
 * then takes a rate from PriceExchange, which updatePrices refreshes from Redis every minute, and
 * lets buildRefund size the refund against the user's available balance. Money moves between the
 * user and a fee user chosen round-robin from the TRADE_FEE users that init loads, so init must
 * run before postProcess.
 */
package com.dallevex.crypto.extension.refund;

import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.bean.TransferUserBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.extension.PostOrderHandler;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.order.OrderService;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.service.PriceExchange;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.extension.ExtOrderFeeRefund;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.Symbol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Priority;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Replace order fee from one currency to another.
 */
@Component
@Priority(200)
@Transactional
@ConditionalOnProperty(name = "crypto.setting.fee.replace-enabled", havingValue = "true")
public class PostOrderRefundHandler extends AbstractDbService implements PostOrderHandler {

    @Autowired
    SpotAccountService accountService;

    @Autowired
    UserService userService;

    @Autowired
    OrderService orderService;

    @Autowired
    RedissonClient redisClient;

    /**
     * Defaults to ETH; init passes it to Currency.valueOf at startup.
     */
    @Value("${crypto.setting.fee.replace-to:ETH}")
    String replaceToCurrency;

    /**
     * The share of the fee's converted value that the user pays in replaceToCurrency; with 0.6 a
     * fee worth 1 ETH costs the user 0.6 ETH.
     */
    @Value("${crypto.setting.fee.replace-percent:0.6}")
    BigDecimal refundPercent;

    /**
     * Built in init for replaceToCurrency; updatePrices replaces its rates.
     */
    PriceExchange priceExchange;

    /**
     * Non-empty once init returns, since init throws when the database has no TRADE_FEE user.
     */
    User[] feeUsers;

    /**
     * Keyed by currency name; each array follows the order of feeUsers, so one index selects the
     * same user in every currency.
     */
    Map<String, SpotAccount[]> feeAccountsMap = new ConcurrentHashMap<>();

    /**
     * Counts refunds that reach the transfer step, and drives the round-robin choice of fee user.
     */
    int chooseNextFeeUser = 0;

    /**
     * With 3 fee users the counter goes 1, 2, 3, giving indices 1, 2, 0; Math.abs keeps the index
     * non-negative after the int counter overflows.
     */
    int nextFeeUserIndex() {
        chooseNextFeeUser++;
        return Math.abs(chooseNextFeeUser % feeUsers.length);
    }

    /**
     * Loads one account per fee user the first time a currency is requested, then serves later
     * calls from feeAccountsMap.
     */
    SpotAccount getFeeAccount(Currency currency, int userIndex) {
        SpotAccount[] accounts = feeAccountsMap.get(currency.getName());
        if (accounts == null) {
            accounts = Arrays.stream(feeUsers).map(u -> accountService.getSpotAccount(u.id, currency, AccountType.SPOT_AVAILABLE)).toArray(SpotAccount[]::new);
            feeAccountsMap.put(currency.getName(), accounts);
        }
        return accounts[userIndex];
    }

    @PostConstruct
    public void init() {
        // Startup order: check the currency, load fee users, build PriceExchange, then fetch
        // prices once so rates exist before the first scheduled run one minute later.
        logger.info("init {}: will replace to {}, with percent of {}.", this.getClass().getSimpleName(), replaceToCurrency, refundPercent);
        Currency.valueOf(replaceToCurrency);
        List<User> feeUsers = userService.getUsersByType(UserType.TRADE_FEE);
        if (feeUsers.isEmpty()) {
            throw new IllegalArgumentException("No fee user found in db.");
        }
        this.feeUsers = feeUsers.stream().toArray(User[]::new);
        this.priceExchange = new PriceExchange(replaceToCurrency);
        updatePrices();
    }

    @Override
    @MetricWith("post_refund")
    public boolean postProcess(final String traceId, final Order order) {
        // Pairs whose base is the replace currency, such as ETH_BTC when replacing to ETH, are
        // skipped.
        if (order.symbol.startsWith(replaceToCurrency + "_")) {
            // skip <replaceToCoin>_xxx trade pairs:
            logger.info("[{}] cannot refund for order {}.", traceId, order.id);
            return true;
        }
        logger.info("[{}] post order fee for order id = {}, order = {}...", traceId, order.id, order);
        // check pairs:
        String feeCurrency = null;
        // Buyers pay the fee in the base currency and sellers in the quote, so a BUY on BTC_USDT
        // has its fee in BTC.
        switch (order.type) {
            case BUY_LIMIT:
            case BUY_MARKET:
                // use base symbol:
                feeCurrency = Symbol.valueOf(order.symbol).base.getName();
                break;
            case SELL_LIMIT:
            case SELL_MARKET:
                // use quote symbol:
                feeCurrency = Symbol.valueOf(order.symbol).quote.getName();
                break;
            default:
                // no need to process:
                logger.info("No need to process order with type: {}.", order.type);
                return true;
        }
        // 1) first check if order fee is ZERO:
        if (order.fee.signum() <= 0) {
            // no fee to deduce:
            logger.info("[{}] no need to refund {} for fee is equal or less than ZERO: {}", traceId, order.id, order.fee);
            return true;
        }
        // An existing refund row means this order was already handled, so repeat calls change no
        // balances.
        if (db.from(ExtOrderFeeRefund.class).where("orderId = ?", order.id).first() != null) {
            // already refunded:
            logger.info("[{}] already processed order: {}. ignore.", traceId, order.id);
            return true;
        }
        // 2) check if user has available <replaceToCurrency> balance:
        SpotAccount acc = accountService.getSpotAccount(order.userId, replaceToCurrency, AccountType.SPOT_AVAILABLE);
        logger.info("[{}] get account of {}: balance = {}.", traceId, replaceToCurrency, acc.balance);
        // Null when PriceExchange has no price for feeCurrency, for example before any price fetch
        // has succeeded.
        BigDecimal exchangeRate = getRate(feeCurrency, replaceToCurrency);
        if (exchangeRate == null) {
            logger.error("[{}] unable to refund: for there is no exchange rate for {}/{} now.", traceId, feeCurrency, replaceToCurrency);
            return true;
        }
        ExtOrderFeeRefund eofr = buildRefund(traceId, order, feeCurrency, replaceToCurrency, exchangeRate, acc.balance);
        if (eofr == null) {
            // no available amount:
            logger.warn("[{}] no available {} for user {}.", traceId, replaceToCurrency, order.userId);
            return true;
        }
        logger.info("[{}] will refund: {}.", traceId, eofr.toString());
        // The fee user is chosen only after a refund has been sized, so skipped orders do not
        // advance the rotation.
        User sysFeeUser = feeUsers[nextFeeUserIndex()];
        // When the fee already is in the replace currency, one transfer returns the difference; a
        // 1 ETH fee at 0.6 gives the user 0.4 ETH back.
        if (feeCurrency.equals(replaceToCurrency)) {
            // just transfer between users:
            logger.info("[{}] user {}: will return {} {}...", traceId, order.userId, feeCurrency, eofr.originalFee.subtract(eofr.replacedFee));
            TransferUserBean bean = new TransferUserBean();
            bean.flowType = FlowType.TRANSFER_REFUND;
            bean.fromUserId = sysFeeUser.id;
            bean.toUserId = order.userId;
            bean.currency = feeCurrency;
            bean.amount = eofr.originalFee.subtract(eofr.replacedFee);
            accountService.transferBetweenUsers(traceId, bean);
            db.save(eofr);
        } else {
            logger.info("[{}] user {}: will return {} {}, and reduce {} {}...", traceId, order.userId, feeCurrency, eofr.refundedFee, replaceToCurrency, eofr.replacedFee);
            TransferUserBean tbean = new TransferUserBean();
            tbean.flowType = FlowType.TRANSFER_REFUND;
            tbean.fromUserId = order.userId;
            tbean.toUserId = sysFeeUser.id;
            tbean.currency = replaceToCurrency;
            tbean.amount = eofr.replacedFee;
            // The user's replaceToCurrency payment is taken first, and the fee refund is credited
            // only if that payment succeeded.
            if (accountService.transferBetweenUsersIfBalanceAvailable(traceId, tbean)) {
                // replaceToCurrency transfer ok:
                TransferUserBean bean = new TransferUserBean();
                bean.flowType = FlowType.TRANSFER_REFUND;
                bean.fromUserId = sysFeeUser.id;
                bean.toUserId = order.userId;
                bean.currency = feeCurrency;
                bean.amount = eofr.refundedFee;
                accountService.transferBetweenUsers(traceId, bean);
                db.save(eofr);
            } else {
                // failed to transfer replaceToCurrency:
                logger.warn("[{}] Failed to refund for account does not have enough available {} at this moment.", traceId, replaceToCurrency);
                // The row is still saved with zero amounts, so the order is not retried later.
                eofr.refundedFee = BigDecimal.ZERO;
                eofr.replacedFee = BigDecimal.ZERO;
                db.save(eofr);
            }
        }
        return true;
    }

    // returns null if nothing can be replaced:
    ExtOrderFeeRefund buildRefund(String traceId, Order order, String feeCurrency, String replaceToCurrency, BigDecimal exchangeRate, BigDecimal maxAvailableReplaced) {
        ExtOrderFeeRefund eofr = new ExtOrderFeeRefund();
        eofr.orderId = order.id;
        eofr.userId = order.userId;
        eofr.originalFeeCurrency = feeCurrency;
        eofr.originalFee = order.fee;
        eofr.replacedFeeCurrency = replaceToCurrency;
        eofr.exchangeRate = exchangeRate;
        eofr.refundPercent = refundPercent.doubleValue();
        logger.info("[{}] prepare refund for order {}: fee: {} {}, replace to: {}", traceId, order.id, feeCurrency, order.fee, replaceToCurrency);
        // 1) fee == replaceToCurrency:
        if (feeCurrency.equals(replaceToCurrency)) {
            // The same-currency case does not check the balance, because the fee is paid back in
            // that same currency.
            eofr.replacedFee = eofr.originalFee.multiply(refundPercent).setScale(18, RoundingMode.DOWN);
            eofr.refundedFee = eofr.originalFee;
            return eofr;
        }
        // 2) fee != replaceToCurrency, compare original fee with available balance:
        if (maxAvailableReplaced.signum() > 0) {
            // This is the largest fee amount whose converted share still fits in the user's
            // balance, rounded down so the charge cannot exceed it.
            BigDecimal maxRefundable = maxAvailableReplaced.divide(eofr.exchangeRate.multiply(refundPercent), 18, RoundingMode.DOWN);
            // have refundable amount:
            if (maxRefundable.compareTo(eofr.originalFee) >= 0) {
                // max available >= original fee:
                eofr.refundedFee = eofr.originalFee;
                eofr.replacedFee = eofr.originalFee.multiply(eofr.exchangeRate).multiply(refundPercent).setScale(18, RoundingMode.DOWN);
            } else {
                // max available < original fee:
                eofr.refundedFee = maxRefundable;
                eofr.replacedFee = maxRefundable.multiply(eofr.exchangeRate).multiply(refundPercent).setScale(18, RoundingMode.DOWN);
            }
            return eofr;
        }
        // Reached only for a different currency when the balance is zero or negative.
        return null;
    }

    BigDecimal getRate(String baseCurrency, String quoteCurrency) {
        if (baseCurrency.equals(quoteCurrency)) {
            return BigDecimal.ONE;
        }
        // A null here flows back to postProcess, which then skips the refund.
        return priceExchange.getRateForBase(baseCurrency);
    }

    // update prices:

    @Scheduled(initialDelay = 60 * 1000, fixedDelay = 60 * 1000)
    public void updatePrices() {
        try {
            doUpdatePrices();
        } catch (Exception e) {
            logger.error("[Refund] unable to get prices from quotation cache!", e);
        }
    }

    /** Load prices from the redis cache. */
    void doUpdatePrices() {
        // The rate map comes from the shared Redis quotation cache through PriceUtil.
        Map<String, Double> rates = PriceUtil.getPricesFromCache(redisClient);
        priceExchange.updatePrices(rates);
    }

}
