/*
 * Turns validated order requests into saved orders, inside a Spring transaction. Each create
 * method first freezes, through the spot account service, the funds the order could use, then
 * builds the order with prepareOrder and saves it. Buy orders freeze the quote asset and sell
 * orders freeze the base asset, while cancel orders freeze nothing and point back at the order
 * they cancel.
 */
package com.dallevex.crypto.order;

import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.symbol.Symbol;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class OrderHandler extends AbstractDbService {

    @Autowired
    SpotAccountService accountService;

    @Autowired
    FeeService feeService;

    public Order createBuyLimitOrder(String traceId, long userId, ValidatedOrderBean bean) {
        Symbol symbol = Symbol.valueOf(bean.symbol);
        // A buy limit freezes price times amount in the quote asset, so price 2 and amount 3
        // freezes 6. The freeze comes before the save, so if it throws no order is written.
        accountService.freeze(traceId, FlowType.TRADE_FREEZE, userId, symbol.quote.getName(),
                bean.price.multiply(bean.amount));
        Order order = prepareOrder(userId, OrderType.BUY_LIMIT, bean);
        db.save(order);
        return order;
    }

    public Order createSellLimitOrder(String traceId, long userId, ValidatedOrderBean bean) {
        Symbol symbol = Symbol.valueOf(bean.symbol);
        // Sell orders freeze the order amount itself in the base asset, with no price involved.
        accountService.freeze(traceId, FlowType.TRADE_FREEZE, userId, symbol.base.getName(), bean.amount);
        Order order = prepareOrder(userId, OrderType.SELL_LIMIT, bean);
        db.save(order);
        return order;
    }

    public Order createBuyMarketOrder(String traceId, long userId, ValidatedOrderBean bean) {
        Symbol symbol = Symbol.valueOf(bean.symbol);
        // Here the quote amount frozen is bean.price alone, not multiplied by amount.
        accountService.freeze(traceId, FlowType.TRADE_FREEZE, userId, symbol.quote.getName(), bean.price);
        Order order = prepareOrder(userId, OrderType.BUY_MARKET, bean);
        db.save(order);
        return order;
    }

    public Order createSellMarketOrder(String traceId, long userId, ValidatedOrderBean bean) {
        Symbol symbol = Symbol.valueOf(bean.symbol);
        accountService.freeze(traceId, FlowType.TRADE_FREEZE, userId, symbol.base.getName(), bean.amount);
        Order order = prepareOrder(userId, OrderType.SELL_MARKET, bean);
        db.save(order);
        return order;
    }

    public Order createCancelOrder(String traceId, String source, OrderType cancelType, Order orderToBeCancelled) {
        // The cancel order copies user, source type, symbol, price and trigger from the target,
        // with zero amount, null mining and features 0.
        Order order = prepareOrder(orderToBeCancelled.userId, cancelType, source, orderToBeCancelled.symbol,
                orderToBeCancelled.price, BigDecimal.ZERO, orderToBeCancelled.triggerOn, null, 0);
        // These two fields link the cancel order to the order being cancelled, by both id and
        // sequence id.
        order.refOrderId = orderToBeCancelled.id;
        order.refSeqId = orderToBeCancelled.seqId;
        db.save(order);
        return order;
    }

    Order prepareOrder(long userId, OrderType type, ValidatedOrderBean bean) {
        return prepareOrder(userId, type, bean.source, bean.symbol, bean.price, bean.amount, bean.triggerOn,
                bean.mining, bean.features);
    }

    /**
     * Only builds the order; callers must save it themselves.
     */
    Order prepareOrder(long userId, OrderType type, String source, String symbol, BigDecimal price, BigDecimal amount,
            BigDecimal triggerOn, String mining, int features) {
        Order order = new Order();
        order.userId = userId;
        order.source = source;
        order.symbol = symbol;
        // The symbol string must resolve through Symbol.valueOf, and its sequence index is stored
        // on the order.
        order.sequenceIndex = Symbol.valueOf(symbol).sequenceIndex;
        order.type = type;
        order.price = price;
        order.amount = amount;
        order.features = features;
        order.filledAmount = BigDecimal.ZERO;
        order.fee = BigDecimal.ZERO;
        // A missing trigger price is stored as zero rather than null.
        order.triggerOn = triggerOn == null ? BigDecimal.ZERO : triggerOn;
        order.status = OrderStatus.SUBMITTED;
        // the orders table keeps the user's fee rates at the time the order is placed:
        long now = System.currentTimeMillis();
        // Both rates are looked up with the same timestamp, so they describe one moment.
        order.takerFeeRate = feeService.getTakerFeeRate(now, symbol, userId);
        order.makerFeeRate = feeService.getMakerFeeRate(now, symbol, userId);
        return order;
    }
}
