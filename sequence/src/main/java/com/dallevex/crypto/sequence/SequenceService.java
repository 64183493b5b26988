/*
 * Runs one sequencing slot, bound by its index to one OrderSequence table. Incoming sequence
 * messages are buffered in a bounded in-memory queue and drained by a worker thread that startJob
 * creates; until then messages only accumulate. Each drained batch is persisted by SequenceHandler
 * against the id counter shared by the whole group, and the sequenced orders are published to
 * q_seq_to_match. An unexpected error marks the service crashed and ends the process.
 */
package com.dallevex.crypto.sequence;

import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.message.SequenceMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.base.AbstractOrderSequence;
import com.dallevex.crypto.store.model.sequence.OrderSequence0;
import com.dallevex.crypto.store.model.util.OrderMessageUtil;
import com.dallevex.crypto.util.DateTimeUtil;
import com.dallevex.crypto.util.SequenceUtil;
import com.dallevex.warpdb.WarpDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class SequenceService extends AbstractDbService {

    final static Class<? extends AbstractOrderSequence>[] ORDER_SEQUENCE_CLASSES = initOrderSequenceClasses();

    /**
     * Resolves OrderSequence0 up to OrderSequence{SEQUENCE_SLOTS-1} by name in OrderSequence0's
     * package, so array position equals slot index; a missing class makes class initialization
     * fail.
     */
    static Class<? extends AbstractOrderSequence>[] initOrderSequenceClasses() {
        List<Class<? extends AbstractOrderSequence>> list = new ArrayList<>();
        String pkg = OrderSequence0.class.getPackage().getName();
        try {
            for (int i = 0; i < SequenceUtil.SEQUENCE_SLOTS; i++) {
                Class<?> clazz = Class.forName(pkg + ".OrderSequence" + i);
                list.add((Class<? extends AbstractOrderSequence>) clazz);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);// Class.forName() should never failed.
        }
        return (Class<? extends AbstractOrderSequence>[]) list.toArray(new Class<?>[list.size()]);
    }

    final Class<? extends AbstractOrderSequence> orderSequenceClass;

    final int index;

    final SequenceHandler sequenceHandler;
    final MessageProducer<OrderMessage> orderMessageProducer;

    /**
     * Caches each symbol's last assigned id for this slot only; SequenceHandler reads and updates
     * it, falling back to the database for symbols not yet seen.
     */
    final Map<String, Long> symbolLastSequenceIdHolders = new ConcurrentHashMap<>();

    /**
     * Set by startJob; the group hands the same counter to every slot, so all tables draw ids from
     * one sequence.
     */
    AtomicLong sharedSequence;

    Thread jobThread = null;
    // in-memory job queue:
    BlockingQueue<SequenceMessage> queue = new ArrayBlockingQueue<>(100000);

    /**
     * index must be 0..31 to fit ORDER_SEQUENCE_CLASSES.
     */
    public SequenceService(final WarpDb db, final int index, SequenceHandler sequenceHandler, MessageProducer<OrderMessage> orderMessageProducer) {
        super.db = db;
        this.index = index;
        this.sequenceHandler = sequenceHandler;
        this.orderMessageProducer = orderMessageProducer;
        this.orderSequenceClass = ORDER_SEQUENCE_CLASSES[index];
        logger.info("[sequence{}] init sequence {} with entity {} ok.", this.index, this.index, this.orderSequenceClass.getSimpleName());
    }

    public synchronized void startJob(final AtomicLong sharedSequence) {
        // A second call while the thread reference is set throws instead of starting another
        // consumer of the same queue.
        if (this.jobThread != null) {
            throw new IllegalStateException("cannot restart sequence job.");
        }
        this.sharedSequence = sharedSequence;
        this.jobThread = new Thread(() -> {
            // The loop ends once the interrupt flag is set, either directly or re-set by
            // doSequenceJob after an interrupted poll.
            while (!Thread.currentThread().isInterrupted()) {
                doSequenceJob();
            }
        });
        this.jobThread.start();
    }

    public void shutdown() {
        logger.info("[sequence{}] shutdown sequence service...", this.index);
        if (this.jobThread != null) {
            this.jobThread.interrupt();
            this.jobThread = null;
        }
    }

    /**
     * Read recent 200 orders for re-sequence.
     */
    List<? extends AbstractOrderSequence> getRecentOrderSequences() {
        // The newest 200 rows by id; the group re-publishes these orders when its job starts.
        List<? extends AbstractOrderSequence> sequences = db.from(this.orderSequenceClass).orderBy("id").desc().limit(200).list();
        logger.info("[sequence{}] get recent {} order-sequences...", this.index, sequences.size());
        return sequences;
    }

    /**
     * Get the latest sequenced order's id.
     */
    long findLastSequenceId() {
        // Yields 0 for an empty table; the group takes the maximum of this value over all slots as
        // the counter's starting point.
        AbstractOrderSequence maxSeq = db.from(this.orderSequenceClass).orderBy("id").desc().first();
        long maxSequenceId = maxSeq == null ? 0L : maxSeq.id;
        long lastCreateTime = maxSeq == null ? 0L : maxSeq.createdAt;
        logger.info("[sequence{}] last sequence id = {}, at {}", this.index, maxSequenceId, DateTimeUtil.timestampToString(lastCreateTime));
        return maxSequenceId;
    }

    private boolean crash = false;

    public void processSequenceMessages(final List<SequenceMessage> msgs) {
        // Once the worker has failed, new batches are rejected, which the group treats as its own
        // crash.
        if (crash) {
            throw new IllegalStateException("sequence-" + index + " was crashed.");
        }
        logger.info("[sequence{}] will add {} messages into queue...", this.index, msgs.size());
        for (SequenceMessage msg : msgs) {
            // offer does not block: when 100000 messages are already waiting it returns false and
            // the message is not queued.
            this.queue.offer(msg);
        }
    }

    void doSequenceJob() {
        try {
            List<SequenceMessage> msgs = new ArrayList<>();
            // try get 50 messages:
            if (this.queue.size() > 100) {
                logger.warn("[sequence{}] cached queue size too long: {}", this.index, this.queue.size());
            }
            // Up to 50 non-blocking polls; each returns null once the queue is empty, so the batch
            // may be shorter.
            for (int i = 0; i < 50; i++) {
                SequenceMessage msg = this.queue.poll();
                if (msg != null) {
                    msgs.add(msg);
                }
            }
            // One timed poll follows, so a batch holds at most 51 messages and an idle thread
            // waits 20 ms per round instead of spinning.
            SequenceMessage msg = this.queue.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null) {
                msgs.add(msg);
            }
            if (msgs.isEmpty()) {
                return;
            }

            logger.info("[sequence{}] do batch sequence for {} sequence messages... ", this.index, msgs.size());

            // The handler commits its transaction before returning, so orders are published only
            // after their sequence rows and status are saved.
            List<Order> orders = sequenceHandler.doSequenceOrders(this.orderSequenceClass, this.sharedSequence, this.symbolLastSequenceIdHolders, msgs);
            List<OrderMessage> messages = orders.stream().map(order -> OrderMessageUtil.createOrderMessage("ORDER_" + order.id, order))
                    .collect(Collectors.toList());
            orderMessageProducer.sendMessages("q_seq_to_match", messages);
        } catch (InterruptedException e) {
            logger.warn("[sequence{}] sequence thread was interrupted.", this.index);
            Thread.currentThread().interrupt();
        } catch (Exception e) { // unknown exception:
            logger.warn("[sequence] exception when do sequence", e);
            shutdown();
            crash = true; // stop message queue service...
            System.exit(1000 + index);
            throw new RuntimeException(e);
        }
    }

}
