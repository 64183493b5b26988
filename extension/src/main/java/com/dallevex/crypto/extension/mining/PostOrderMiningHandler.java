/*
 * Mines on the fee of a processed order through MiningService, and is active only when
 * crypto.setting.mining.enabled is "true". init derives a symbol prefix and suffix from the mining
 * currency. postProcess then skips orders whose symbol uses that currency, whose type is not a
 * limit or market buy or sell, whose fee is not positive, or that already have an ExtMiningResult.
 * Otherwise it passes the fee and its currency to mine. Every path returns true, so later handlers
 * always run. The class-level @Transactional wraps each public call in a Spring transaction.
 */
package com.dallevex.crypto.extension.mining;

import com.dallevex.crypto.extension.PostOrderHandler;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.extension.ExtMiningResult;
import com.dallevex.crypto.symbol.Symbol;

import javax.annotation.PostConstruct;
import javax.annotation.Priority;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Priority(100)
@Transactional
@ConditionalOnProperty(name = "crypto.setting.mining.enabled", havingValue = "true")
public class PostOrderMiningHandler extends AbstractDbService implements PostOrderHandler {

    @Autowired
    MiningService miningService;

    /**
     * Set in init; a mining currency "ABC" gives "ABC_" here and "_ABC" below, so symbols such as
     * "ABC_XYZ" or "XYZ_ABC" are skipped.
     */
    String startsExclude;

    String endsExclude;

    @PostConstruct
    public void init() {
        logger.info("init {}: start mining...", getClass().getSimpleName());
        this.startsExclude = miningService.getMiningConfig().getCurrency() + "_";
        this.endsExclude = "_" + miningService.getMiningConfig().getCurrency();
    }

    @Override
    @MetricWith("post_mining")
    public boolean postProcess(final String traceId, final Order order) {
        // ignore symbol contains currency:
        if (order.symbol.startsWith(startsExclude) || order.symbol.endsWith(endsExclude)) {
            // Returns true so that a skipped order does not stop later handlers.
            logger.info("[{}] cannot refund for order {} for symbol is {}.", traceId, order.id, order.symbol);
            return true;
        }
        logger.info("[{}] post order fee for order id = {}, order = {}...", traceId, order.id, order);
        // check order type:
        String feeCurrency = null;
        switch (order.type) {
        case BUY_LIMIT:
        case BUY_MARKET:
            // Buy fees are charged in the symbol's base currency, sell fees in its quote currency.
            feeCurrency = Symbol.valueOf(order.symbol).base.getName();
            break;
        case SELL_LIMIT:
        case SELL_MARKET:
            feeCurrency = Symbol.valueOf(order.symbol).quote.getName();
            break;
        // Any other order type gets no mining, and the chain continues.
        default:
            // ignore, no charge
            logger.info("No need to process order with type: {}.", order.type);
            return true;
        }
        // check fee:
        if (order.fee.signum() <= 0) {
            // A fee of zero or below, e.g. 0, means nothing is mined.
            logger.info("[{}] no need to refund {} for fee is equal or less than ZERO: {}", traceId, order.id, order.fee);
            return true;
        }
        // already processed? check mining result:
        if (db.from(ExtMiningResult.class).where("orderId = ?", order.id).first() != null) {
            logger.info("[{}] already processed order: {}. ignore.", traceId, order.id);
            return true;
        }
        ExtMiningResult result = miningService.mine(traceId, order, feeCurrency, order.fee);
        // The result is only logged and does not change the return value.
        logger.info("[{}] mined: {}.", traceId, result);
        return true;
    }

}
