/*
 * Connects matching to the database, Redis and the message queues. It reloads sequenced orders,
 * publishes depth snapshots to Redis and sends tick and match messages to queues.
 * sendAndSaveMatchMessage sends a match message first and then enqueues a delayed wrapper of it. A
 * single worker thread started by init takes each wrapper once it becomes due and hands it to
 * MatchMessageStoreService. shutdown interrupts that thread, which then drains what is left until
 * a 5-second poll comes back empty.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.redis.RedisCache;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.util.OrderMessageUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Component
public class MatchOperator extends AbstractDbService {

    /**
     * Holds match messages waiting for their database write. DelayQueue.poll returns an element
     * only after its DelayedMatchMessage delay has expired.
     */
    final DelayQueue<DelayedMatchMessage> delayQueue = new DelayQueue<>();

    final BlockingQueue<MatchMessage> matchQueue = new ArrayBlockingQueue<>(10000);

    @Autowired
    @Qualifier("prod_seq_match")
    MessageProducer<MatchMessage> matchMessageProducer;

    @Autowired
    @Qualifier("prod_match_quotation")
    MessageProducer<TickMessage> tickMessageProducer;

    @Autowired
    MatchMessageStoreService matchMessageStoreService;

    @Autowired
    RedissonClient redisClient;

    // load:

    public List<OrderMessage> loadOrderMessagesFrom(final int sequenceIndex, final String symbol,
            final long fromSequenceId) {
        logger.info("[RELOAD] reload order messages {} / {} from {}...", symbol, sequenceIndex, fromSequenceId);
        // Joins the per-sequence table chosen by sequenceIndex (2 gives order_sequences_2) with
        // orders, taking rows after fromSequenceId in s.id order. Each call returns at most 2000
        // rows, so callers page through by passing back the last seqId.
        List<Order> list = db.list(Order.class,
                "SELECT o.* FROM order_sequences_" + sequenceIndex + " s INNER JOIN orders o ON s.orderId = o.id"
                        + " WHERE s.id > ? AND s.symbol = ? ORDER BY s.id LIMIT 2000",
                fromSequenceId, symbol);
        // Each reloaded order gets a trace id of "RELOAD_" plus its order id, so order 15 becomes
        // RELOAD_15.
        return list.stream().map(o -> OrderMessageUtil.createOrderMessage("RELOAD_" + o.id, o))
                .collect(Collectors.toList());
    }

    // push:

    public void updateDepthSnapshot(String symbol, long seqId, DepthSnapshot depthSnapshot) {
        // Without an injected Redis client nothing is published or cached, and the legacy topic is
        // skipped too.
        if (redisClient != null) {
            String str = JsonUtil.writeJson(depthSnapshot);
            // 发布SNAPSHOT消息:
            String msg = RedisCache.buildTopicMessage("snapshot", symbol, seqId, symbol, str);
            // The notification publish and the map write below are both asynchronous, so this
            // method returns without waiting for Redis.
            redisClient.getTopic("notification").publishAsync(msg);
            // 缓存Redis:
            RMap<String, String> map = redisClient.getMap("depth");
            // The depth map keeps only the latest snapshot per symbol; each put replaces the
            // previous one.
            map.putAsync(symbol, str);
            oldUpdateDepthSnapshot(symbol, depthSnapshot);
        }
    }

    /**
     * Legacy path that publishes the bare snapshot JSON, with no topic envelope, on a separate
     * topic. Its only caller shown is updateDepthSnapshot, after the Redis null check.
     */
    @Deprecated
    void oldUpdateDepthSnapshot(String symbol, DepthSnapshot depthSnapshot) {
        String str = JsonUtil.writeJson(depthSnapshot);
        RTopic topicSnapshot = redisClient.getTopic("topic_snapshot");
        topicSnapshot.publishAsync(str);
    }

    public void sendTickMessage(TickMessage tick) throws InterruptedException {
        tickMessageProducer.sendMessage("q_match_quotation", tick);
    }

    public void sendAndSaveMatchMessage(String symbol, MatchMessage matchMessage, boolean delay)
            throws InterruptedException {
        // The flag picks delayed or immediate sending to the clearing queue. It is also handed to
        // the DelayedMatchMessage queued for storage.
        if (delay) {
            matchMessageProducer.sendDelayedMessage("q_match_to_clearing", matchMessage);
        } else {
            matchMessageProducer.sendMessage("q_match_to_clearing", matchMessage);
        }
        // Sending comes before the store enqueue, so a message reaches the clearing queue even if
        // the process stops before its database write.
        this.delayQueue.offer(new DelayedMatchMessage(symbol, matchMessage, delay));
    }

    // Write MatchMessage to DB.

    Thread processThread = null;
    boolean running = false;

    @PostConstruct
    public synchronized void init() throws InterruptedException {
        // Refuses a second start. init and shutdown are synchronized, so this check and the
        // assignment of processThread cannot interleave.
        if (processThread != null) {
            throw new RuntimeException("Cannot start for thread is already running.");
        }
        logger.info("Start match message store service thread...");
        running = true;
        processThread = new Thread(() -> {
            MatchMessage mm = null;
            for (;;) {
                try {
                    // The 100 ms timeout bounds each wait. This loop is left only through
                    // InterruptedException, which comes from the interrupt sent by shutdown.
                    DelayedMatchMessage delayed = delayQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (delayed != null) {
                        // Each save is timed under the save_match_to_db metric. Try-with-resources
                        // closes the timer even when the save throws.
                        try (final TimerMetric timer = Metrics.measureTime("save_match_to_db")) {
                            mm = delayed.matchMessage;
                            matchMessageStoreService.saveMatchMessage(delayed.symbol, mm);
                        }
                    }
                } catch (DuplicateKeyException e) {
                    // ignore;
                    logger.info("[{}] ignore duplicate key when save MatchMessage: {}", mm);
                } catch (InterruptedException e) {
                    // Interruption leaves the normal loop and falls through to the drain loop
                    // below; the thread does not end here.
                    break;
                }
            }
            // drain remaining messages after interrupted:
            for (;;) {
                try {
                    // Throwing InterruptedException cleared the interrupt flag, so these polls can
                    // wait normally. The first poll that stays empty for 5 seconds ends the
                    // thread.
                    DelayedMatchMessage delayed = delayQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if (delayed == null) {
                        break;
                    }
                    mm = delayed.matchMessage;
                    matchMessageStoreService.saveMatchMessage(delayed.symbol, mm);
                } catch (DuplicateKeyException e) {
                    // ignore;
                    logger.info("[{}] ignore duplicate key when save MatchMessage: {}", mm);
                } catch (InterruptedException e) {
                    // ignore;
                    break;
                }
            }
        });
        processThread.start();
    }

    @PreDestroy
    public synchronized void shutdown() {
        if (processThread == null) {
            throw new RuntimeException("Cannot shutdown for thread is not started yet.");
        }
        running = false;
        processThread.interrupt();
        try {
            // Waits at most 5 seconds. processThread is cleared afterwards whether or not the
            // worker has finished, which lets init start a new thread.
            processThread.join(5000);
        } catch (InterruptedException e) {
            logger.warn("interrupt failed when shutdown MatchServiceGroup.", e);
        }
        processThread = null;
    }
}
