/*
 * Pays users a reward in a configured currency, drawn from a shared pool in Redis, on top of the
 * trading fees they pay. At startup, init checks the settings, loads prices and the users of type
 * MINING, registers a Lua script and seeds the pool key if it is absent; every pool read or change
 * then goes through that script by its SHA. For each fee, mine converts the fee into the reward
 * currency, asks the script how much can be taken, and then saves a record and transfers the
 * amount from the next mining user in turn. A scheduled task refreshes the exchange prices every
 * minute.
 */
package com.dallevex.crypto.extension.mining;

import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.bean.TransferUserBean;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.extension.refund.PriceUtil;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.service.PriceExchange;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.extension.ExtMiningResult;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
// only enable if single-toggle is true:
@ConditionalOnProperty(name = "crypto.setting.mining.enabled", havingValue = "true")
public class MiningService extends AbstractDbService {

    /**
     * Redis key of the remaining pool, held as a plain decimal string.
     */
    static final String KEY_MINING_REMAIN = "MINING_REMAIN";

    @Autowired
    MiningConfigurationProperties miningConfig;

    @Autowired
    UserService userService;

    @Autowired
    SpotAccountService accountService;

    @Autowired
    RedissonClient redisClient;

    PriceExchange priceExchange;

    /**
     * SHA returned by scriptLoad in init; callMiningScript cannot run before init has set it.
     */
    String redisMiningScriptSha;

    /**
     * Filled once in init from the users of type MINING; init fails if there are none, so the
     * modulo in getNextMiningUser never divides by zero.
     */
    User[] miningUsers;

    // used to choose mining user for mining reward:
    int chooseNextMiningUser = 0;

    /**
     * Round-robin over miningUsers, incrementing before indexing: with 3 users the calls return
     * indexes 1, 2, 0, 1. Math.abs keeps the index in range after the counter wraps past
     * Integer.MAX_VALUE into negative values.
     */
    User getNextMiningUser() {
        chooseNextMiningUser++;
        int n = Math.abs(chooseNextMiningUser % this.miningUsers.length);
        return this.miningUsers[n];
    }

    public MiningConfigurationProperties getMiningConfig() {
        return this.miningConfig;
    }

    /**
     * Passes zero as the wanted amount and reports only the script's minable flag and remaining
     * figure, together with the configured currency and total.
     */
    public MiningStatus getMiningStatus() {
        if (!miningConfig.isEnabled()) {
            return MiningStatus.NONE;
        }
        MiningScriptResult result = tryMining(BigDecimal.ZERO);
        return new MiningStatus(result.minable, miningConfig.getCurrency(), miningConfig.getTotal(), result.remaining);
    }

    @PostConstruct
    public void init() throws IOException {
        // The result is discarded; the call exists to reject an unknown currency name at startup.
        Currency.valueOf(miningConfig.getCurrency());
        // Percent must lie in (0, 1.5]: 0 and 1.6 are rejected, while 0.001 and 1.5 are accepted.
        if (miningConfig.getPercent().signum() <= 0 || miningConfig.getPercent().compareTo(new BigDecimal("1.5")) > 0) {
            throw new IllegalArgumentException(
                    "mining percent must be (0, 1.5] but actual is " + miningConfig.getPercent().toPlainString());
        }
        if (miningConfig.getTotal().signum() <= 0) {
            throw new IllegalArgumentException(
                    "mining total must be positive but actual is " + miningConfig.getTotal().toPlainString());
        }
        // 初始化获取折扣支付手续费的币种的兑换价格 取实时价格
        priceExchange = new PriceExchange(miningConfig.getCurrency());
        // Called directly, so rates can exist before the first scheduled run; a failure here is
        // only logged, and mine then returns null while no rate is present.
        updatePrices(); //更新
        // load mining users:
        List<User> miningUsers = userService.getUsersByType(UserType.MINING);
        if (miningUsers.isEmpty()) {
            throw new IllegalArgumentException("No mining user found in db.");
        }
        this.miningUsers = miningUsers.stream().toArray(User[]::new);
        // load lua script:
        String scriptFile = "/mining_atomic_decr.lua";
        try (InputStream input = this.getClass().getResourceAsStream(scriptFile)) {
            if (input == null) {
                throw new RuntimeException("Lua script not found: " + scriptFile);
            }
            String scriptContent = IOUtil.readAsString(input);
            this.redisMiningScriptSha = redisClient.getScript().scriptLoad(scriptContent);
            logger.info("init mining lua script {} as SHA: {}", scriptFile, this.redisMiningScriptSha);
        }
        // the pool starts at the configured total; a restart keeps what remains:
        if (!redisClient.getBucket(KEY_MINING_REMAIN).isExists()) {
            initMiningAmountInRedis(miningConfig.getTotal());
        }
    }

    @Transactional
    public ExtMiningResult mine(String traceId, Order order, String feeCurrency, BigDecimal feeAmount) {
        // 汇率: 1个手续费币种折算为挖矿币种的数量
        BigDecimal exchangeRate = priceExchange.getRateForBase(feeCurrency);
        if (exchangeRate == null) {
            logger.error("[{}] unable mining: for there is no exchange rate for {}/{} now.", traceId, feeCurrency,
                    miningConfig.getCurrency());
            return null;
        }
        // fee:该笔交易的手续费
        // 最大挖矿金额 = 手续费 * 汇率 * 挖矿比例
        BigDecimal maximumMiningAmount = feeAmount.multiply(exchangeRate).multiply(miningConfig.getPercent());
        MiningScriptResult scriptResult = tryMining(maximumMiningAmount);
        if (scriptResult.actualMined.signum() <= 0) {
            logger.warn("[{}] unable mining: exhausted.", traceId);
            return null;
        }
        ExtMiningResult result = new ExtMiningResult();
        result.userId = order.userId;
        result.orderId = order.id;
        result.exchangeRate = exchangeRate; //备用
        result.feeCurrency = feeCurrency;
        result.feeAmount = feeAmount;
        result.miningCurrency = miningConfig.getCurrency();
        result.miningAmount = scriptResult.actualMined;
        result.miningPercent = miningConfig.getPercent();  //备用
        // The record is saved before the transfer in the same transaction, so an unchecked
        // exception from the transfer rolls it back too, and the mined amount goes back to the
        // pool.
        try {
            db.save(result);

            // transfer from next mining user:
            TransferUserBean bean = new TransferUserBean();
            bean.flowType = FlowType.MINING_REWARD;
            bean.fromUserId = getNextMiningUser().id;
            bean.toUserId = order.userId;
            bean.refId = order.id;
            bean.refType = "ORDER";
            bean.currency = result.miningCurrency;
            bean.amount = result.miningAmount;
            accountService.transferBetweenUsers(traceId, bean);
        } catch (RuntimeException e) {
            // The Redis pool lies outside the database transaction, so a rollback alone would not
            // restore it; the granted amount is added back before the exception is rethrown. Only
            // unchecked exceptions reach this path.
            redisClient.getAtomicDouble(KEY_MINING_REMAIN).addAndGet(result.miningAmount.doubleValue());
            throw e;
        }
        logger.info("[{}] will refund: {}.", traceId, result.toString());
        return result;
    }


    // try minable amounts:
    public MiningScriptResult tryMining(BigDecimal maximumWanted) {
        return callMiningScript(maximumWanted);
    }

    /**
     * Overwrites the pool with the given value as a plain string, without scientific notation, so
     * the value stays in the decimal form this class parses back.
     */
    public void initMiningAmountInRedis(BigDecimal value) {
        redisClient.getBucket(KEY_MINING_REMAIN).set(value.toPlainString());
    }

    /**
     * Gives zero when the script reports failure, because callMiningScript then returns zeros.
     */
    public BigDecimal getRemaining() {
        MiningScriptResult result = callMiningScript(BigDecimal.ZERO);
        return result.remaining;
    }

    /**
     * The key name and the wanted amount go to the script as arguments; toPlainString avoids forms
     * such as "1E-8". A reply whose first element is "1" carries the actual mined amount and the
     * remaining pool as decimal strings; any other reply becomes a non-minable result with zeros.
     */
    MiningScriptResult callMiningScript(BigDecimal maximumWanted) {
        RScript script = redisClient.getScript();
        List<String> r = script.evalSha(RScript.Mode.READ_WRITE, this.redisMiningScriptSha,
                RScript.ReturnType.MAPVALUELIST, Arrays.<Object>asList(KEY_MINING_REMAIN, maximumWanted.toPlainString()));
        boolean success = "1".equals(r.get(0));
        if (success) {
            return new MiningScriptResult(true, new BigDecimal(r.get(1)), new BigDecimal(r.get(2)));
        }
        return new MiningScriptResult(false, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Runs one minute after startup and then one minute after each run ends; every exception is
     * logged and swallowed, so the schedule continues and init does not fail on a price error.
     */
    @Scheduled(initialDelay = 60_000, fixedDelay = 60_000)
    public void updatePrices() {
        try {
            doUpdatePrices();
        } catch (Exception e) {
            logger.error("[Refund] unable to get prices from quotation cache!", e);
        }
    }

    /**
     * Replaces the rates in priceExchange with those read from the quotation cache in Redis; mine
     * reads them via getRateForBase.
     */
    void doUpdatePrices() {
        // get prices:
        Map<String, Double> rates = PriceUtil.getPricesFromCache(redisClient);
        priceExchange.updatePrices(rates); //更新
    }

    /**
     * Parsed reply of the mining script; actualMined is what the caller may pay out, and remaining
     * is the pool figure the script returned.
     */
    public static class MiningScriptResult {

        public final boolean minable;
        public final BigDecimal actualMined;
        public final BigDecimal remaining;

        public MiningScriptResult(boolean minable, BigDecimal actualMined, BigDecimal remaining) {
            this.minable = minable;
            this.actualMined = actualMined;
            this.remaining = remaining;
        }
    }

    public static class MiningStatus {

        /**
         * Returned when the configuration reports mining as disabled: not minable, with an empty
         * currency and zero amounts.
         */
        public static final MiningStatus NONE = new MiningStatus(false, "", BigDecimal.ZERO, BigDecimal.ZERO);

        public final boolean minable;
        public final String currency;
        public final BigDecimal total;
        public final BigDecimal remaining;

        public MiningStatus(boolean minable, String currency, BigDecimal total, BigDecimal remaining) {
            this.minable = minable;
            this.currency = currency;
            this.total = total;
            this.remaining = remaining;
        }
    }

}
