/*
 * Holds one symbol's depth view: the sequence id and timestamp it belongs to, the last trade
 * price, and buy and sell order lists, which the constructor stores as given rather than copying.
 */
package com.dallevex.crypto.match;

import java.math.BigDecimal;
import java.util.List;

/**
 * 记录最新一次Market深度数据快照
 * 
 */
public class DepthSnapshot {

    // 交易对名称
    public final String symbol;
    // 序列号
    public final long sequenceId;
    // 时间戳
    public final long timestamp;
    // 最新成交价格
    public final BigDecimal price;
    // 买单
    public final List<OrderSnapshot> buyOrders;
    // 卖单
    public final List<OrderSnapshot> sellOrders;

    public DepthSnapshot(String symbol, long sequenceId, long timestamp, BigDecimal price,
            List<OrderSnapshot> buyOrders, List<OrderSnapshot> sellOrders) {
        this.symbol = symbol;
        this.sequenceId = sequenceId;
        this.timestamp = timestamp;
        this.price = price;
        this.buyOrders = buyOrders;
        this.sellOrders = sellOrders;
    }
}
