/*
 * Keeps one MatchService per trading symbol and feeds them order messages. initAll decides master
 * or slave, then starts a service for each known symbol. Each service restores its snapshot and
 * replays the sequenced orders after that snapshot's seqId. Only after this does initAll start
 * consuming q_seq_to_match in batches of 50. onMessages routes each order to its symbol's service,
 * creating one on demand for a new symbol, and periodically sends a DUMP_SNAPSHOT command to all
 * services. shutdown closes the consumer before stopping the services.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.match.snapshot.MatchSnapshotService;
import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.messaging.BatchMessageListener;
import com.dallevex.crypto.messaging.MessageConsumer;
import com.dallevex.crypto.messaging.MessagingFactory;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.IpUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MatchServiceGroup extends AbstractDbService implements BatchMessageListener<OrderMessage> {

    /**
     * Seconds between snapshot dumps. The millisecond value actually used is computed from this in
     * initAll, after injection.
     */
    @Value("${crypto.match.snapshot.interval:600}")
    int snapshotInterval = 600; // 10 mins

    @Value("${crypto.match.max-depth:100}")
    int maxDepth = 100;

    @Autowired
    MessagingFactory messagingFactory;

    @Autowired
    MatchOperator matchOperator;

    @Autowired
    MatchSnapshotService matchSnapshotService;

    @Autowired
    MatchMessageStoreService matchMessageStoreService;

    @Autowired
    RedissonClient redisClient;

    @Value("${crypto.match.slaveIp:}")
    String slaveIp;

    // started match services
    Map<String, MatchService> matchServiceMap = new ConcurrentHashMap<>();

    long dumpSnapshotInterval = snapshotInterval * 1000;

    MessageConsumer matchMessageConsumer = null;

    boolean isSlave = false;

    @PostConstruct
    public synchronized void initAll() throws InterruptedException {
        this.dumpSnapshotInterval = this.snapshotInterval * 1000;
        String ipAddr = IpUtil.getIpAddress();
        // Only a host whose IP address equals crypto.match.slaveIp runs as slave. The flag is
        // passed into every MatchService created afterwards.
        this.isSlave = ipAddr.equals(this.slaveIp);
        logger.info("[MatchGroup] start match group {} as {}...", ipAddr, this.isSlave ? "SLAVE" : "MASTER");
        // start all MatchServices:
        for (Symbol symbol : Symbol.values()) {
            initMatchService(symbol);
        }
        // The consumer is built last, so queued orders arrive only after every known symbol has
        // replayed its backlog.
        matchMessageConsumer = messagingFactory
                .createMessageConsumerBuilder("q_seq_to_match", OrderMessage.class)
                .withBatchMessageListener(this).withConsumeBatchSize(50).withUniqueGroupName("Match").build();
        logger.info("[MatchGroup] message consumer started.");
    }

    synchronized MatchService initMatchService(Symbol symbol) throws InterruptedException {
        logger.info("[MatchGroup] init match service for symbol {} as {}...", symbol.getName(),
                this.isSlave ? "SLAVE" : "MASTER");
        MatchService ms = new MatchService(symbol, this.isSlave, this.maxDepth);
        ms.matchOperator = this.matchOperator;
        ms.matchSnapshotService = this.matchSnapshotService;
        // initSnapshot restores the service's state and returns the seqId it covers. Replay starts
        // after that seqId, so orders already in the snapshot are not matched twice.
        long seqId = ms.initSnapshot();
        // Registration must come before sendOrderMessagesFrom, which looks the service up in the
        // map by symbol name.
        this.matchServiceMap.put(symbol.getName(), ms);
        ms.start();
        sendOrderMessagesFrom(symbol.sequenceIndex, symbol.getName(), seqId);
        return ms;
    }

    void sendOrderMessagesFrom(final int sequenceIndex, final String symbol, final long fromSequenceId)
            throws InterruptedException {
        MatchService ms = this.matchServiceMap.get(symbol);
        long fromId = fromSequenceId;
        logger.info("[MatchGroup] Resend sequenced order message in sequence-{} for {}, from seqId={}...",
                sequenceIndex, symbol, fromId);
        // Pages through the sequence table up to 2000 rows at a time. The last message's seqId
        // becomes the next s.id lower bound, so a page ending at 5120 leads to a query for s.id >
        // 5120. An empty page ends the replay.
        for (;;) {
            List<OrderMessage> list = matchOperator.loadOrderMessagesFrom(sequenceIndex, symbol, fromId);
            if (list.isEmpty()) {
                break;
            }
            MatchCommand[] cmds = list.stream()
                    .map(msg -> new MatchCommand(MatchCommand.Command.MATCH_ORDER, msg))
                    .toArray(MatchCommand[]::new);
            // Each page goes to the service as one batch of MATCH_ORDER commands.
            ms.sendMessages(cmds);
            fromId = list.get(list.size() - 1).seqId;
            logger.info("[MatchGroup] {} order messages sent.", list.size());
        }
        logger.info("[MatchGroup] Resend order message for {} done. last seqId={}.", symbol, fromId);
    }

    @PreDestroy
    public synchronized void shutdown() {
        // Closing the consumer first stops new orders from arriving while the services shut down.
        // Setting it to null lets a repeated shutdown skip this step.
        if (this.matchMessageConsumer != null) {
            this.matchMessageConsumer.close();
            this.matchMessageConsumer = null;
        }
        this.matchServiceMap.values().forEach(ms -> {
            logger.info("shutdown match service for symbol {}...", ms.symbol);
            ms.shutdown();
        });
    }

    /**
     * Start of the current dump interval, in milliseconds. Only onMessages reads and resets it.
     */
    long lastDumpTime = System.currentTimeMillis(); // ms

    @Override
    public void onMessages(List<OrderMessage> msgs) {
        try {
            try (TimerMetric timer = Metrics.measureTime("dispatch_match_orders")) {
                for (OrderMessage msg : msgs) {
                    MatchService ms = this.matchServiceMap.get(msg.symbol);
                    // For a symbol with no service yet, the symbol list is reloaded first if
                    // Symbol does not know it. The new service then restores its snapshot and
                    // replays its own backlog before this message is sent.
                    if (ms == null) {
                        logger.info("[{}] create new MatchService for new symbol {}...", msg.traceId, msg.symbol);
                        if (!Symbol.isValid(msg.symbol)) {
                            super.symbolLoader.reload();
                        }
                        ms = this.initMatchService(Symbol.valueOf(msg.symbol));
                    }
                    logger.info("[{}] on order message: {}...", msg.traceId, msg);
                    ms.sendMessages(new MatchCommand(MatchCommand.Command.MATCH_ORDER, msg));
                }
                // The dump check runs once per batch, after dispatch, so dumps are triggered only
                // while batches keep arriving. With a 600 s interval, a batch 601 s after the last
                // dump sends DUMP_SNAPSHOT to every service and resets the clock.
                long current = System.currentTimeMillis();
                if (current - lastDumpTime > dumpSnapshotInterval) {
                    logger.info("start dump snapshots...");
                    lastDumpTime = current;
                    // One command instance with no order message is shared by all services.
                    MatchCommand dumpCommand = new MatchCommand(MatchCommand.Command.DUMP_SNAPSHOT, null);
                    for (MatchService ms : this.matchServiceMap.values()) {
                        ms.sendMessages(dumpCommand);
                    }
                }
            }
        } catch (InterruptedException e) {
            this.logger.error("InterruptedException when onMessage", e);
            // Rethrown unchecked because onMessages cannot declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
