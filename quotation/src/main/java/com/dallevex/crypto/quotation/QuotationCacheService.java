/*
 * Keeps one QuotationCache per symbol, mirrors its bars into Redis sorted sets, and publishes
 * price summaries. At startup initBars loads each known symbol's recent bars from the database and
 * pushes them to Redis. processTickMessage routes each tick to its symbol's cache, creating one on
 * first sight, rewrites every changed bar in Redis, and returns the closed bars to its caller. A
 * scheduled task reads the last 24 hours of minute bars back from Redis, combines them with the
 * last trade price, then stores and publishes one summary per symbol.
 */
package com.dallevex.crypto.quotation;

import com.dallevex.crypto.enums.BarType;
import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.quotation.QuotationCache.AffectedBars;
import com.dallevex.crypto.quotation.util.EvictingDeque;
import com.dallevex.crypto.redis.RedisCache;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Bar;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.JsonUtil;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RMap;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RScoredSortedSetAsync;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.protocol.ScoredEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 缓存指定时限的K线数据。
 */
@Component
public class QuotationCacheService extends AbstractDbService {

    @Autowired
    ZoneId zoneId = ZoneId.systemDefault();

    @Autowired
    RedissonClient redisClient;

    /**
     * Keyed by symbol; processTickMessage adds entries at runtime for symbols not known at
     * startup.
     */
    final Map<String, QuotationCache> quotationCaches = new HashMap<>();

    @PostConstruct
    public void initBars() {
        for (String symbol : Symbol.valuesAsSet()) {
            initQuotationCache(symbol);
        }
    }

    QuotationCache initQuotationCache(String symbol) {
        logger.info("[Quotation] init quotation cache for {}...", symbol);
        QuotationCache qc = new QuotationCache(zoneId);
        // Coarse to fine, so when initBars rolls finer bars up, the stored coarser bars are
        // already in their deques to merge into or follow.
        for (BarType type : Arrays.asList(BarType.K_1_DAY, BarType.K_1_HOUR, BarType.K_1_MIN, BarType.K_1_SEC)) {
            // Descending order with the limit picks the newest maxRecentItems bars; the sort below
            // turns them ascending, as initBars and the deques require.
            List<Bar> bars = db.from(Bar.class).where("symbol = ? AND type = ?", symbol, type).orderBy("startTime")
                    .desc().limit(type.maxRecentItems).list();
            // sort:
            Collections.sort(bars, (b1, b2) -> {
                return Long.compare(b1.startTime, b2.startTime);
            });
            logger.info("[Quotation] loaded {} {} bars from db for {}.", bars.size(), type, symbol);
            qc.initBars(type, bars);
        }

        // store in redis: 从大到小初始化:
        addBarsAsync(qc.dayBars);
        addBarsAsync(qc.hourBars);
        addBarsAsync(qc.minuteBars);
        addBarsAsync(qc.secondBars);

        quotationCaches.put(symbol, qc);
        return qc;
    }

    public AffectedBars processTickMessage(TickMessage tick) {
        QuotationCache qc = quotationCaches.get(tick.symbol);
        if (qc == null) {
            logger.info("[Quotation] new symbol {} from tick {}.", tick.symbol, tick);
            qc = initQuotationCache(tick.symbol);
        }
        AffectedBars affectedBars = qc.addTickMessage(tick);
        // Batch:
        for (Bar bar : affectedBars.getBarsToUpdate()) {
            // Each changed bar gets its own batch. The old entry at the same start time is removed
            // before the new JSON is added, because a sorted set keys entries by value and the
            // updated bar's JSON differs from the stored one, so otherwise both would remain.
            RBatch batch = redisClient.createBatch(BatchOptions.defaults());
            RScoredSortedSetAsync<String> set = batch
                    .getScoredSortedSet(RedisCache.getBarSetName(bar.symbol, bar.type));
            // 删除老的ms级时间戳数据:
            set.removeRangeByScoreAsync(bar.startTime, true, bar.startTime + 1, true);
            // 从小到大逐条添加数据:
            set.addAsync(bar.startTime, JsonUtil.writeJson(bar.getBarData()));
            batch.executeAsync();
        }
        // Bars to persist are not written here; saving them is left to the caller.
        return affectedBars;
    }

    final static AffectedBars EMPTY_AFFECTED_BARS = new AffectedBars();

    static final long UPDATE_PRICE_INTERVAL = 5000; // ms

    /**
     * fixedDelay counts from the end of one run, so the first run starts 5000 ms after startup and
     * later runs are at least 5000 ms apart.
     */
    @Scheduled(initialDelay = UPDATE_PRICE_INTERVAL, fixedDelay = UPDATE_PRICE_INTERVAL)
    public void updatePrices() {
        logger.info("[Quotation] updating prices...");
        long now = System.currentTimeMillis();
        long start = now - 24 * 3600 * 1000L; // 24 hours
        Map<String, String> prices = new HashMap<>();
        // 获取最后的成交价:
        RMap<String, String> lastTicks = redisClient.<String, String> getMap("lastTicks");
        for (Symbol symbol : Symbol.values()) {
            logger.info("[Quotation] updating price for {}...", symbol.getName());
            RScoredSortedSet<String> setMin = redisClient
                    .<String> getScoredSortedSet(RedisCache.getBarSetName(symbol.getName(), BarType.K_1_MIN));
            // Scores are bar start times, so this selects minute bars that began within the last
            // 24 hours.
            Collection<ScoredEntry<String>> coll = setMin.entryRange(start, true, now, true);
            if (!coll.isEmpty()) {
                float[] tohlcv = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
                // 设置起始数据:
                String strBar = coll.iterator().next().getValue();
                Number[] data = JsonUtil.readJson(strBar, Number[].class);
                // TOHLC
                tohlcv[4] = tohlcv[3] = tohlcv[2] = tohlcv[1] = data[1].floatValue();
                coll.stream().map((entry) -> {
                    String barJson = entry.getValue();
                    return JsonUtil.readJson(barJson, Number[].class);
                }).forEach((ds) -> {
                    float p = ds[2].floatValue();
                    if (tohlcv[2] < p) { // high
                        tohlcv[2] = p;
                    }
                    p = ds[3].floatValue();
                    if (tohlcv[3] > p) { // low
                        tohlcv[3] = p;
                    }
                    tohlcv[4] = ds[4].floatValue(); // close
                    tohlcv[5] = tohlcv[5] + ds[5].floatValue(); // amount
                });
                // 设置最后成交价为close:
                String lastTickJson = lastTicks.get(symbol.getName());
                if (lastTickJson != null) {
                    logger.info("[Quotation] set last tick as close price: {} {}", symbol.getName(), lastTickJson);
                    TickTopic t = JsonUtil.readJson(lastTickJson, TickTopic.class);
                    tohlcv[4] = t.price;
                    if (tohlcv[2] < t.price) {
                        tohlcv[2] = t.price; // high
                    }
                    if (tohlcv[3] > t.price) {
                        tohlcv[3] = t.price; // low
                    }
                } else {
                    logger.warn("[Quotation] no last tick when set close price: {}", symbol.getName());
                }
                BarTopic theBar = new BarTopic();
                theBar.symbol = symbol.getName();
                theBar.type = null;
                // The time slot holds the window start, 24 hours before now, not the first bar's
                // time; tohlcv[0] is not read.
                theBar.data = new Number[] { start, tohlcv[1], tohlcv[2], tohlcv[3], tohlcv[4], tohlcv[5] };
                logger.info("[Quotation] update price: {}", theBar);
                prices.put(symbol.getName(), JsonUtil.writeJson(theBar.data));
            } else {
                logger.warn("[Quotation] cannot update price for {}: no K_1_MIN data found in cache!",
                        symbol.getName());
            }
        }
        RMap<String, String> pricesMap = redisClient
                .<String, String> getMap("prices");
        // putAll only overwrites symbols present in prices, so a symbol with no minute bars this
        // round keeps its earlier entry in the Redis map.
        pricesMap.putAll(prices);
        String message = JsonUtil.buildJsonFromMap(prices);
        RTopic topic = redisClient.<String> getTopic("topic_prices");
        topic.publishAsync(message);
    }

    /**
     * Publishes the bar on topic_bar. Then, in one batch, it trims this type's sorted set of
     * everything scored up to getOldestStartTime, replaces any entry at the bar's start time, and
     * adds the bar.
     */
    public void addBarAsync(Bar bar) {
        // publish 新的最新价格:
        RTopic topic = redisClient.<String> getTopic("topic_bar");
        BarTopic t = new BarTopic();
        t.symbol = bar.symbol;
        t.type = bar.type.name();
        t.data = new Number[] { bar.startTime, bar.openPrice.floatValue(), bar.highPrice.floatValue(),
                bar.lowPrice.floatValue(), bar.closePrice.floatValue(), bar.amount.floatValue() };
        topic.publishAsync(JsonUtil.writeJson(t));

        // 设置新的K线:
        long oldestTime = bar.type.getOldestStartTime(bar.startTime);
        RBatch batch = redisClient.createBatch(BatchOptions.defaults());
        RScoredSortedSetAsync<String> set = batch.getScoredSortedSet(RedisCache.getBarSetName(bar.symbol, bar.type));
        // 删除最老的数据:
        set.removeRangeByScoreAsync(0, true, oldestTime, true);
        // 删除老的ms级时间戳数据:
        set.removeRangeByScoreAsync(bar.startTime, true, bar.startTime + 1, true);
        // 添加数据:
        set.addAsync(bar.startTime, JsonUtil.writeJson(bar.getBarData()));
        // batch执行:
        batch.executeAsync();
    }

    public void addBarsAsync(EvictingDeque<Bar> bars) {
        logger.info("[Quotation] add {} bars into redis...", bars.size());
        if (bars.isEmpty()) {
            return;
        }
        // Symbol and type come from the last bar, so every bar in the deque must share them. The
        // range delete from the first to the last start time clears entries that the adds below
        // would otherwise sit beside.
        Bar last = bars.peekLast();
        RBatch batch = redisClient.createBatch(BatchOptions.defaults());
        RScoredSortedSetAsync<String> set = batch.getScoredSortedSet(RedisCache.getBarSetName(last.symbol, last.type));
        // 删除该时间范围内已有的数据:
        set.removeRangeByScoreAsync(bars.peekFirst().startTime, true, last.startTime, true);
        // 从小到大逐条添加数据:
        for (Bar b : bars) {
            set.addAsync(b.startTime, JsonUtil.writeJson(b.getBarData()));
        }
        // batch执行:
        batch.executeAsync();
    }

    /**
     * Mirrors the JSON stored in the lastTicks map; updatePrices reads only price from it.
     */
    public static class TickTopic {
        public String symbol;
        public float price;
        public float amount;
        public boolean direction;
        public long createdAt;
    }

    /**
     * Map to: { "symbol": "ETH/BTC", "type": "K_1_MIN", "data":
     * [1519278236000,0.098975,0.098975,0.098975,0.098975,2.85] }
     */
    public static class BarTopic {
        public String symbol;
        public String type;
        public Number[] data;

        @Override
        public String toString() {
            // Expects data to hold six elements, as both places in this class that build a
            // BarTopic provide.
            return String.format("{BarTopic: symbol=%s, type=%s, time=%s, OHLC=%s, %s, %s, %s, amount=%s}", symbol,
                    Objects.toString(type), data[0], data[1], data[2], data[3], data[4], data[5]);
        }
    }
}
