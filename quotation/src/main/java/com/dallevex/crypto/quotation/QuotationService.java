package com.dallevex.crypto.quotation;

import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.messaging.BatchMessageListener;
import com.dallevex.crypto.messaging.MessageConsumer;
import com.dallevex.crypto.messaging.MessagingFactory;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.redis.RedisCache;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Bar;
import com.dallevex.crypto.store.model.Tick;
import com.dallevex.crypto.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RScoredSortedSetAsync;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * Try best to process each tick and calculate each bar data:
 *
 */
@Component
public class QuotationService extends AbstractDbService implements BatchMessageListener<TickMessage> {

    @Autowired
    MessagingFactory messagingFactory;

    @Autowired
    QuotationHandler quotationHandler;

    @Autowired
    QuotationCacheService quotationCacheService;

    @Autowired
    RedissonClient redisClient;

    MessageConsumer tickMessageConsumer;

    Thread persistThread;

    /**
     * Bounded so a slow database cannot grow memory without limit: 10000 ticks at most; later
     * ticks are dropped once it is full.
     */
    final BlockingQueue<Tick> tickQueueToPersist = new ArrayBlockingQueue<>(10000);

    final BlockingQueue<Bar> barQueueToPersist = new ArrayBlockingQueue<>(10000);

    @PostConstruct
    public void init() throws Exception {
        // persists bars and ticks in separated thread:
        this.persistThread = new Thread(() -> {
            // Only an interrupt ends persist(); a failed batch is logged there and the loop goes on.
            try {
                logger.info("[Quotation] start persist thread...");
                persist();
            } catch (InterruptedException e) {
                logger.warn("[Quotation] persist thread interrupted.", e);
            } catch (Exception e) {
                logger.error("[Quotation] error when persist bars and ticks.", e);
            }
        });
        this.persistThread.start();
        this.tickMessageConsumer = messagingFactory
                .createMessageConsumerBuilder("q_match_quotation", TickMessage.class)
                .withUniqueGroupName("Quotation").withBatchMessageListener(this).build();
    }

    @PreDestroy
    public void shutdown() {
        // The consumer is closed before the persist thread stops, so no new ticks are queued while
        // the last batches are written.
        if (this.tickMessageConsumer != null) {
            this.tickMessageConsumer.close();
            this.tickMessageConsumer = null;
        }
        if (this.persistThread != null) {
            // Interrupting makes the pending poll() throw InterruptedException, which ends the
            // persist loop.
            this.persistThread.interrupt();
            try {
                this.persistThread.join();
            } catch (InterruptedException e) {
                logger.warn("[Quotation] Interrupted: " + e.getMessage(), e);
            }
            this.persistThread = null;
        }
    }

    @Override
    public void onMessages(List<TickMessage> messages) {
        try (TimerMetric timer = Metrics.measureTime("tick")) {
            for (TickMessage message : messages) {
                processTickMessage(message);
            }
        }
    }

    TickMessage lastTickMessage = null;

    // process tick message:
    void processTickMessage(TickMessage message) {
        String traceId = message.traceId;
        logger.debug("[{}] process tick: {} ", traceId, message);
        // Skips a tick older than the last one seen, or one that fastEquals it, so a redelivered
        // message does not update the cache twice; a tick with the same createdAt that differs
        // still passes.
        if (this.lastTickMessage != null
                && (message.createdAt < this.lastTickMessage.createdAt || message.fastEquals(this.lastTickMessage))) {
            logger.debug("[{}] previous tick message found: {} ignore...", traceId, message);
            return;
        }
        this.lastTickMessage = message;

        // update cache by tick message:
        final var affectedBars = this.quotationCacheService.processTickMessage(message);
        // publish via tick topic:
        notifyTickAsync(message);
        // publish each updated bar:
        for (Bar bar : affectedBars.getBarsToUpdate()) {
            notifyBarAsync(bar);
        }
        if (!affectedBars.getBarsToPersist().isEmpty()) {
            logger.info("[Quotation] will add {} bars into persist queue...", affectedBars.getBarsToPersist().size());
            // try add to queue:
            for (Bar bar : affectedBars.getBarsToPersist()) {
                // offer() never blocks, so the listener thread never stalls on the database; when
                // the queue is full the bar is lost from the database.
                if (!barQueueToPersist.offer(bar)) {
                    logger.warn(
                            "[Quotation] the bar blocking queue is full and new bar is dropped without saving in db: {}",
                            bar);
                }
            }
        }

        // insert tick:
        Tick tick = new Tick();
        tick.symbol = message.symbol;
        tick.takerOrderId = message.takerOrderId;
        tick.makerOrderId = message.makerOrderId;
        tick.price = message.price;
        tick.amount = message.amount;
        tick.createdAt = message.createdAt;
        // try add to queue:
        if (!tickQueueToPersist.offer(tick)) {
            logger.warn("[Quotation] the tick blocking queue is full and new tick is dropped without saving in db: {}",
                    tick);
        }
    }

    /**
     * This method should run in separate thread to forever persist bars and ticks
     * into database:
     */
    void persist() throws InterruptedException {
        // this loop should exit only when Thread is interrupt:
        for (;;) {
            logger.debug("[Quotation] try persist bars and ticks...");
            // Each call can wait 500 ms on an empty queue, so an idle cycle takes about 1 s before
            // polling bars again.
            try {
                persistBars(10);
                persistTicks(100);
            } catch (RuntimeException e) {
                logger.error("[Quotation] error when persist bars and ticks.", e);
            }
        }
    }

    /**
     * Try persist a batch of bars to db, batch size should be at most
     * maxBatchSize.
     * 
     * @param maxBatchSize
     * @throws InterruptedException
     */
    void persistBars(final int maxBatchSize) throws InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("[Quotation] will persist {} bars...", barQueueToPersist.size());
        }
        List<Bar> bars = null;
        // largest batch size for bars is default at 10:
        for (int i = 0; i < maxBatchSize; i++) {
            // Each poll waits up to 500 ms, so a batch of 10 bars arriving slowly can take up to 5
            // s to collect.
            Bar bar = barQueueToPersist.poll(500, TimeUnit.MILLISECONDS);
            if (bar == null) {
                // no bar for 500 mills means queue is empty:
                break;
            }
            if (bars == null) {
                bars = new ArrayList<>();
            }
            bars.add(bar);
        }
        if (bars != null && !bars.isEmpty()) {
            // do persist if bars is not empty:
            try {
                quotationHandler.createBars("PERSIST_BARS", bars);
            } catch (DuplicateKeyException dke) {
                // ignore
            }
        }
    }

    /**
     * Try persist a batch of ticks to db, batch size should be at most
     * maxBatchSize.
     * 
     * @param maxBatchSize
     * @throws InterruptedException
     */
    void persistTicks(final int maxBatchSize) throws InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("[Quotation] will persist {} ticks...", tickQueueToPersist.size());
        }
        List<Tick> ticks = null;
        // largest batch size for ticks is default at 100:
        for (int i = 0; i < maxBatchSize; i++) {
            Tick tick = tickQueueToPersist.poll(500, TimeUnit.MILLISECONDS);
            if (tick == null) {
                // no tick for 500 mills means queue is empty:
                break;
            }
            if (ticks == null) {
                ticks = new ArrayList<>();
            }
            ticks.add(tick);
        }
        if (ticks != null && !ticks.isEmpty()) {
            // do persist if ticks is not empty:
            try {
                quotationHandler.createTicks("PERSIST_TICKS", ticks);
            } catch (DuplicateKeyException dke) {
                // ignore
            }
        }
    }

    /**
     * notify topic 'topic_tick' via redis async, so that message must be converted
     * to json:
     * 
     * @param message
     */
    void notifyTickAsync(TickMessage message) {
        RTopic topic = redisClient.getTopic("topic_tick");
        QuotationCacheService.TickTopic t = new QuotationCacheService.TickTopic();
        t.symbol = message.symbol;
        // Prices and amounts are sent as float to keep the JSON small, so precision beyond float
        // is lost in the topic only.
        t.price = message.price.floatValue();
        t.amount = message.amount.floatValue();
        t.direction = message.takerDirection;
        t.createdAt = message.createdAt;
        String str = JsonUtil.writeJson(t);
        topic.publishAsync(str);
        // the last tick per symbol is read as close price by updatePrices:
        redisClient.<String, String> getMap("lastTicks").fastPutAsync(t.symbol, str);
    }

    /**
     * notify topic 'topic_bar' via redis async and update the bar set in redis.
     * message format: {"symbol": "BTC-USD", "type": "MIN", "data": [startTime,
     * openPrice, highPrice, lowPrice, closePrice, amount]}
     * 
     * @param bar
     */
    void notifyBarAsync(Bar bar) {
        RTopic topic = this.redisClient.getTopic("topic_bar");
        QuotationCacheService.BarTopic t = new QuotationCacheService.BarTopic();
        t.symbol = bar.symbol;
        t.type = bar.type.name();
        // [startTime, openPrice, highPrice, lowPrice, closePrice, amount]:
        t.data = new Number[] { bar.startTime, bar.openPrice.floatValue(), bar.highPrice.floatValue(),
                bar.lowPrice.floatValue(), bar.closePrice.floatValue(), bar.amount.floatValue() };
        topic.publishAsync(JsonUtil.writeJson(t));
        // The removals and the add go out as one batch, in the order queued; the call does not
        // wait for Redis to reply.
        RBatch batch = this.redisClient.createBatch(BatchOptions.defaults());
        RScoredSortedSetAsync<String> set = batch.getScoredSortedSet(RedisCache.getBarSetName(bar.symbol, bar.type));
        // Removes any earlier entry scored at this start time (the range runs from startTime to
        // startTime + 1, both inclusive) so an updated bar replaces the old one instead of sitting
        // beside it.
        set.removeRangeByScoreAsync(bar.startTime, true, bar.startTime + 1L, true);
        set.addAsync(bar.startTime, JsonUtil.writeJson(bar.getBarData()));
        long oldestTime = bar.type.getOldestStartTime(bar.startTime);
        // Trims bars whose start time is at or before the oldest start time kept for this bar
        // type, so the Redis set stays a sliding window.
        set.removeRangeByScoreAsync(0.0, true, oldestTime, true);
        batch.executeAsync();
    }

}
