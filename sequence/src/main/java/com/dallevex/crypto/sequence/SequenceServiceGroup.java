/*
 * Coordinates all sequencing slots so that only the node holding a database lock sequences. A lock
 * thread renews or takes the lock every 10 seconds; on taking it, a job thread builds one
 * SequenceService per slot, re-publishes recent orders, seeds a shared id counter from the highest
 * stored id and subscribes to q_order_to_seq. Incoming batches are split by sequenceIndex and
 * queued on the matching service, and a scheduled task re-publishes orders left SUBMITTED. Losing
 * the lock or a failed dispatch ends the process.
 */
package com.dallevex.crypto.sequence;

import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.lock.DbLockHandler;
import com.dallevex.crypto.lock.DbLockService;
import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.message.SequenceMessage;
import com.dallevex.crypto.messaging.BatchMessageListener;
import com.dallevex.crypto.messaging.MessageConsumer;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.base.AbstractOrderSequence;
import com.dallevex.crypto.util.SequenceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SequenceServiceGroup extends AbstractDbService implements BatchMessageListener<SequenceMessage> {

    // DB lock time: 55 seconds
    final static int LOCK_SECONDS = 55;

    // consume 100 messages for each batch:
    final static int BATCH_MESSAGES = 100;

    // lock name: ONLY-1 SequenceServiceGroup is running in a cluster.
    final static String SEQUENCE_LOCK_NAME = "SEQUENCE_JOB";

    @Autowired
    MessagingFactory messagingFactory;

    @Autowired
    @Qualifier("prod_order_seq")
    MessageProducer<SequenceMessage> sequenceMessageProducer;

    @Autowired
    @Qualifier("prod_seq_match")
    MessageProducer<OrderMessage> orderMessageProducer;

    /**
     * Created by the job thread only after every slot's service is started and stored in
     * serviceMap.
     */
    MessageConsumer sequenceMessageConsumer = null;

    @Autowired
    SequenceHandler sequenceHandler;

    @Autowired
    DbLockHandler dbLockHandler;

    /**
     * Wraps the SEQUENCE_LOCK_NAME lock kept through DbLockHandler; each take or renewal sets its
     * expiry LOCK_SECONDS ahead.
     */
    DbLockService lock;

    // the group-level sequence counter:
    AtomicLong sequence;

    // ensure only-one sequence job in a cluster:
    Thread lockThread;
    Thread jobThread;

    /**
     * Set true by the lock thread and cleared on lock loss or shutdown; both thread loops stop
     * when it is false.
     */
    boolean running;

    // all sequence-service for each sequence:
    Map<Integer, SequenceService> serviceMap;

    @PostConstruct
    public void initSequenceJob() {
        logger.info("[SequenceGroup] init sequence lock...");
        lock = new DbLockService(SEQUENCE_LOCK_NAME, dbLockHandler);
        // With renewals every 10 seconds against a 55-second expiry, a live holder renews about
        // five times before another node could see the lock expire.
        lockThread = new Thread(() -> {
            running = true;
            while (running) {
                if (lock.isLocked()) {
                    logger.debug("[SequenceGroup] try update lock...");
                    if (lock.updateLock(System.currentTimeMillis(), LOCK_SECONDS)) {
                        logger.debug("[SequenceGroup] try update lock ok.");
                    } else {
                        // A failed renewal means this node can no longer count on holding the
                        // lock, so its job is stopped; the job thread then closes the consumer and
                        // exits the process.
                        logger.warn("[SequenceGroup] update lock failed. will kill job...");
                        running = false;
                        jobThread.interrupt();
                        break;
                    }
                } else {
                    logger.debug("[SequenceGroup] try lock...");
                    if (lock.tryLock(System.currentTimeMillis(), LOCK_SECONDS)) {
                        logger.info("[SequenceGroup] locked. start job...");
                        jobThread = createJob();
                        jobThread.start();
                    } else {
                        logger.debug("[SequenceGroup] not get lock.");
                        // Clearing locks whose time has passed lets a node take over at a later
                        // attempt when the previous holder stopped renewing.
                        lock.clearExpiredLock(System.currentTimeMillis());
                    }
                }
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // An interrupt from shutdown ends the loop and falls through to the cleanup
                    // below.
                    break;
                }
            }
            if (jobThread != null) {
                jobThread.interrupt();
                jobThread = null;
            }
            if (lock.isLocked()) {
                logger.info("[SequenceGroup] unlock...");
                lock.unlock();
            }
        });
        lockThread.start();
    }

    Thread createJob() {
        Thread thread = new Thread(() -> {
            logger.info("[SequenceGroup] start sequence job...");
            this.serviceMap = new HashMap<>(SequenceUtil.SEQUENCE_SLOTS);
            for (int i = 0; i < SequenceUtil.SEQUENCE_SLOTS; i++) {
                SequenceService sequenceService = new SequenceService(super.db, i, sequenceHandler, orderMessageProducer);
                // load recent N orders and re-send them to sequenceService:
                List<? extends AbstractOrderSequence> sequences = sequenceService.getRecentOrderSequences();
                // Each slot's recent orders go back through q_order_to_seq with "R_ORDER_" keys;
                // SequenceHandler skips those already stored in that slot's table.
                List<SequenceMessage> msgs = sequences.stream()
                        .map(seq -> db.get(Order.class, seq.orderId))
                        .map(order -> new SequenceMessage("R_ORDER_" + order.id, order.sequenceIndex, order.symbol, order.id))
                        .collect(Collectors.toList());
                logger.info("[SequenceGroup] re-send recent {} sequenced orders...", msgs.size());
                sequenceMessageProducer.sendMessages("q_order_to_seq", msgs);
                serviceMap.put(i, sequenceService);
            }
            // Example: if slot 0 last stored id 120 and slot 1 id 340, the counter starts at 340
            // and the next order gets 341; with no rows anywhere it starts at 0.
            long globalMax = serviceMap.values().stream().mapToLong(s -> s.findLastSequenceId()).max().orElse(0L);
            logger.info("[SequenceGroup] set global sequence id to {}.", globalMax);
            // start new sequence id:
            sequence = new AtomicLong(globalMax);
            // Every service gets the same counter before the consumer exists, so the first batch
            // already draws ids above the stored maximum.
            for (SequenceService service : serviceMap.values()) {
                service.startJob(sequence);
            }
            // create message consumer to read incoming messages:
            logger.info("[SequenceGroup] create message consumer for sequence...");
            // A single consuming thread delivers batches of up to BATCH_MESSAGES messages to
            // onMessages.
            sequenceMessageConsumer = messagingFactory.createMessageConsumerBuilder("q_order_to_seq", SequenceMessage.class) //
                    .withConsumeConcurrent(1).withConsumeBatchSize(BATCH_MESSAGES) //
                    .withBatchMessageListener(this) //
                    .withUniqueGroupName("Sequence") //
                    .build();
            // keep loop:
            while (running) {
                // Idles while running; an interrupt from lock loss or shutdown breaks out.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            logger.info("[SequenceGroup] close message consumer for sequence...");
            sequenceMessageConsumer.close();
            // Ending the job ends the whole process with status 1.
            System.exit(1);
        });
        return thread;
    }

    /**
     * Clearing running and interrupting both threads stops their loops; the lock thread's cleanup
     * then releases the lock if held.
     */
    @PreDestroy
    public void shutdown() {
        logger.info("[SequenceGroup] shutdown sequence service...");
        this.running = false;
        if (this.jobThread != null) {
            this.jobThread.interrupt();
            this.jobThread = null;
        }
        if (this.lockThread != null) {
            this.lockThread.interrupt();
            this.lockThread = null;
        }
    }

    private boolean crash = false;

    /**
     * Pick up the submitted but never sequenced orders to re-sequence.
     */
    @Scheduled(fixedDelay = 60 * 1000L, initialDelay = 60 * 1000L)
    public void reSequenceSubmittedOrders() {
        // Runs only on the node whose job thread has started and only before any crash.
        if (this.jobThread == null || crash) {
            return;
        }
        // find past SUBMITTED orders and resend to sequence:
        final String traceId = "ReSequence";
        // Only orders older than one minute are picked up, giving a fresh order time to pass
        // through the normal queue first.
        long endAt = System.currentTimeMillis() - 60 * 1000;
        final int batch = 100;
        long startId = 0;
        for (;;) {
            List<Order> orders = db.from(Order.class).where("id > ? AND createdAt < ? AND status = ?",
                    startId, endAt, OrderStatus.SUBMITTED).orderBy("id").limit(batch).list();
            logger.info("[{}] resequence {} submitted orders...", traceId, orders.size());
            if (orders.isEmpty()) {
                break;
            }
            // Keyset paging: a page ending at id 230 makes the next query ask for id > 230, until
            // a page comes back empty.
            startId = orders.get(orders.size() - 1).id;
            logger.info("[{}] resequence to order {}...", traceId, startId);
            List<SequenceMessage> msgs = orders.stream()
                    .map(order -> new SequenceMessage("R_ORDER_" + order.id, order.sequenceIndex, order.symbol, order.id))
                    .collect(Collectors.toList());
            // Re-sent orders get "R_ORDER_" keys like the startup re-send, and the handler skips
            // any already sequenced.
            sequenceMessageProducer.sendMessages("q_order_to_seq", msgs);
        }
    }

    public void onMessages(final List<SequenceMessage> allMessages) {
        logger.info("[SequenceGroup] do sequence for {} sequence messages... ", allMessages.size());
        if (crash) {
            throw new RuntimeException("crashed.");
        }
        // Grouping sends each slot's service only its own orders, keeping arrival order within
        // each group.
        Map<Integer, List<SequenceMessage>> group = groupBySequenceIndex(allMessages);
        try {
            // send messages to sequence service to re-sequence then:
            for (Integer sequenceIndex : group.keySet()) {
                List<SequenceMessage> messages = group.get(sequenceIndex);
                logger.info("[SequenceGroup] process {} sequence messages for index {}...", messages.size(), sequenceIndex);
                // A sequenceIndex without a service yields null here, and the resulting exception
                // takes the crash path below.
                SequenceService sequenceService = this.serviceMap.get(sequenceIndex);
                sequenceService.processSequenceMessages(messages);
            }
        } catch (Exception e) { // unknown exception:
            logger.warn("[SequenceGroup] exception when do sequence", e);
            shutdown();
            crash = true;
            System.exit(1);
            throw new RuntimeException(e);
        }
    }

    Map<Integer, List<SequenceMessage>> groupBySequenceIndex(List<SequenceMessage> msgs) {
        return msgs.stream().collect(Collectors.groupingBy(m -> m.sequenceIndex, Collectors.toList()));
    }
}
