/*
 * Runs the order-matching engine for one symbol. Commands are queued by sendMessages and drained
 * by a single worker thread created in start. Each order message goes through processMessage,
 * which first enforces an unbroken chain of sequence ids. Limit, market and cancel orders are
 * matched against the opposite OrderBook. Stop and trailing-stop orders wait in StopOrderBook and
 * TrailingStopList until a move in marketPrice triggers them. Each fill, each unfilled limit
 * remainder, each market order's leftover and each successful limit cancel is folded into a
 * running hash that is stamped on every outgoing MatchMessage. initSnapshot restores books, price,
 * hash and sequence id, and dumpSnapshotToFile writes the same state back.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.enums.MatchResultType;
import com.dallevex.crypto.enums.OrderDirection;
import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.match.snapshot.MatchSnapshot;
import com.dallevex.crypto.match.snapshot.MatchSnapshotService;
import com.dallevex.crypto.match.snapshot.OrderBookSnapshot;
import com.dallevex.crypto.match.snapshot.OrderItemSnapshot;
import com.dallevex.crypto.match.snapshot.StopOrderBookSnapshot;
import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.message.TickMessage;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.service.AbstractService;
import com.dallevex.crypto.symbol.Symbol;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MatchService extends AbstractService {

    /**
     * Cap on match records for one taker order. doLimitOrder and doMarketOrder stop matching once
     * a result holds this many records, and the fill-or-kill pre-check uses it to bound how many
     * makers it counts.
     */
    final int MAX_MATCHES = 1000;

    final String symbol;
    final int baseScale;
    final boolean slave;

    /**
     * Compared with snapshot.version in initSnapshot, where any other value is rejected.
     * dumpSnapshotToFile stamps this value on every snapshot it writes.
     */
    final int version = 1;

    /**
     * Sequence id of the last applied message. processMessage accepts a message only when its
     * previousSeqId equals this value, then advances it to msg.seqId. It stays 0 until a snapshot
     * is loaded or a message is applied.
     */
    long sequenceId = 0L;
    Thread processThread = null;
    /**
     * Bounded to 10000 commands. sendMessages blocks in put while the queue is full, so producers
     * are held back instead of commands being dropped.
     */
    BlockingQueue<MatchCommand> queue = new ArrayBlockingQueue<>(10000);
    /**
     * Loop guard for the worker thread. It is set true just before the thread starts and false by
     * shutdown, and the worker checks it once per iteration.
     */
    boolean processing = false;

    MatchOperator matchOperator;
    MatchSnapshotService matchSnapshotService;

    /**
     * Resting limit orders, one book per side. A BUY taker matches against sellBook and any
     * remainder rests in buyBook; a SELL taker does the reverse.
     */
    final OrderBook buyBook = new OrderBook(OrderDirection.BUY);
    final OrderBook sellBook = new OrderBook(OrderDirection.SELL);

    /**
     * Waiting stop orders per side. Trailing stops are held both here and in the matching
     * TrailingStopList, so every add, cancel or trigger must update both.
     */
    final StopOrderBook stopBuyBook = new StopOrderBook(OrderDirection.BUY);
    final StopOrderBook stopSellBook = new StopOrderBook(OrderDirection.SELL);

    /**
     * Trailing-stop entries per side. They are repriced after each price move and removed when
     * their stop order is cancelled or triggered.
     */
    final TrailingStopList trailingBuyList = new TrailingStopList(OrderDirection.BUY);
    final TrailingStopList trailingSellList = new TrailingStopList(OrderDirection.SELL);

    /**
     * Price of the most recent fill, set to the maker's price on each match. While it is zero,
     * processMessage skips the stop-order branch entirely, so a stop message is executed at once
     * as an ordinary order.
     */
    BigDecimal marketPrice = BigDecimal.ZERO;

    /**
     * Scratch buffer reused for every hash update. Each update clears it, writes the event fields
     * and flips it before handing it to hashStatus.
     */
    private final HashBuffer hashBuffer = new HashBuffer();
    /**
     * Running digest of state-changing events. It is restored from and saved to snapshots, and its
     * string form is attached to every MatchMessage sent through notifyMatchResult.
     */
    private final HashStatus hashStatus = new HashStatus();

    /**
     * Limit passed to getSnapshot on each book when updateDepthSnapshot builds the published
     * depth.
     */
    final int maxDepth;

    /**
     * Latest published depth. updateDepthSnapshot replaces it with a new object rather than
     * changing it in place. It starts as an empty snapshot with sequence 0 and price zero.
     */
    DepthSnapshot depthSnapshot;

    public MatchService(Symbol symbol, boolean slave, int maxDepth) {
        this.symbol = symbol.getName();
        // baseScale is the scale used when a market buy divides its remaining money by a maker
        // price.
        this.baseScale = symbol.baseScale;
        this.slave = slave;
        this.maxDepth = maxDepth;
        this.depthSnapshot = new DepthSnapshot(this.symbol, 0, 0, BigDecimal.ZERO, Collections.emptyList(),
                Collections.emptyList());
    }

    /**
     * Restores sequence id, market price, hash status and all four books from the stored snapshot,
     * and returns the restored sequence id. It returns 0 when no snapshot exists. An IOException,
     * or a version or symbol mismatch, is rethrown as RuntimeException. Both checks run before any
     * field is assigned, so a rejected snapshot leaves the engine unchanged.
     */
    public synchronized long initSnapshot() {
        logger.info("init match service for {}...", this.symbol);
        MatchSnapshot snapshot = null;
        try {
            snapshot = matchSnapshotService.load(this.symbol);
        } catch (IOException e) {
            logger.error("Cannot load snapshot.", e);
            throw new RuntimeException("cannot load snapshot.", e);
        }
        if (snapshot == null) {
            logger.warn("no {} snapshot! will detect from the first order messages...", this.symbol);
            return 0;
        }
        // validate snapshot:
        if (version != snapshot.version) {
            logger.error("Cannot load snapshot: bad version!");
            throw new RuntimeException("Bad version of snapshot: " + snapshot.version);
        }
        if (!this.symbol.equals(snapshot.symbol)) {
            logger.error("Cannot load snapshot: bad symbol!");
            throw new RuntimeException("Bad symbol of snapshot: " + snapshot.symbol);
        }
        // Sequence id and price are restored before the stop books, because each StopOrderItem
        // below is constructed with this.marketPrice, which must already hold the snapshot's
        // price.
        this.sequenceId = snapshot.sequenceId;
        this.marketPrice = snapshot.marketPrice;
        this.hashStatus.setStatus(snapshot.hashStatus);
        // restore buy book:
        for (OrderItemSnapshot item : snapshot.buyBook.book) {
            // Fresh OrderItem objects are built from the snapshot entries, so the books never
            // share objects with the snapshot.
            this.buyBook.add(new OrderItem(item.direction, item.seqId, item.orderId, item.userId, item.price,
                    item.amount, item.features, item.createdAt));
        }
        // restore sell book:
        for (OrderItemSnapshot item : snapshot.sellBook.book) {
            this.sellBook.add(new OrderItem(item.direction, item.seqId, item.orderId, item.userId, item.price,
                    item.amount, item.features, item.createdAt));
        }
        // restore stop-buy book:
        if (snapshot.stopBuyBook != null && snapshot.stopBuyBook.book != null) {
            for (OrderMessage message : snapshot.stopBuyBook.book) {
                StopOrderItem item = new StopOrderItem(message, this.marketPrice);
                this.stopBuyBook.add(item);
                if (item.isTrailing) {
                    this.trailingBuyList.addItem(item);
                }
            }
        }
        // restore stop-sell book:
        if (snapshot.stopSellBook != null && snapshot.stopSellBook.book != null) {
            for (OrderMessage message : snapshot.stopSellBook.book) {
                StopOrderItem item = new StopOrderItem(message, this.marketPrice);
                this.stopSellBook.add(item);
                if (item.isTrailing) {
                    this.trailingSellList.addItem(item);
                }
            }
        }
        logger.info("Load {} from snapshot ok: sequence id = {}", this.symbol, this.sequenceId);
        return sequenceId;
    }

    public long getSequenceId() {
        return this.sequenceId;
    }

    /**
     * Creates and starts the one worker thread. A call while a thread exists throws. Because
     * shutdown sets processThread back to null, start can run again after a shutdown.
     */
    void start() {
        if (processThread != null) {
            throw new RuntimeException("Cannot re-start match service.");
        }
        this.processThread = new Thread("matcher") {
            @Override
            public void run() {
                logger.info("start match service for {}...", symbol);
                // lastDepthUpdated and last throttle depth rebuilds. A rebuild happens only after
                // at least one order was processed, and only when more than 100 ms have passed
                // since the previous rebuild.
                long lastDepthUpdated = 0;
                MatchCommand cmd = null;
                MatchCommand last = null;
                try {
                    for (;;) {
                        if (!processing) {
                            break;
                        }
                        // Polls with a 50 ms timeout instead of blocking forever, so the loop
                        // rechecks processing and the depth throttle even when idle. Example:
                        // depth rebuilt at t=1000, orders at 1020 and 1060, empty poll ending near
                        // 1110. At 1110, 1110−1000 = 110 > 100, so depth is rebuilt using the 1060
                        // message's createdAt.
                        cmd = queue.poll(50, TimeUnit.MILLISECONDS);
                        if (cmd != null) {
                            switch (cmd.command) {
                            case MATCH_ORDER:
                                try (TimerMetric m = Metrics.measureTime("process_match_message")) {
                                    processMessage(cmd.message);
                                }
                                last = cmd;
                                break;
                            case DUMP_SNAPSHOT:
                                // A snapshot dump runs on the worker thread between two commands,
                                // so it never captures the books in the middle of a match.
                                dumpSnapshotToFile();
                                break;
                            default:
                                logger.warn("no action when get command: {}", cmd.command);
                                break;
                            }
                        } else {
                            // "queue is clear" is logged only when orders were processed since the
                            // last depth rebuild.
                            if (last != null) {
                                logger.info("queue is clear.");
                            }
                        }

                        long now = System.currentTimeMillis();
                        if (last != null) {
                            if (now - lastDepthUpdated > 100) {
                                try (TimerMetric m = Metrics.measureTime("update_depth_snapshot")) {
                                    // last is cleared only after a rebuild actually happens, so a
                                    // pending update survives idle polls until the 100 ms gap is
                                    // reached.
                                    updateDepthSnapshot(sequenceId, last.message.createdAt);
                                }
                                lastDepthUpdated = now;
                                last = null;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    logger.warn("[MatchService] will shutdown for InterruptedException caught!");
                } catch (Exception e) {
                    logger.error("[MatchService] will exit for exception: " + e.getClass().getName(), e);
                    System.exit(1);
                } catch (Error e) {
                    logger.error("[MatchService] will exit for error: " + e.getClass().getName(), e);
                    System.exit(1);
                }
            }
        };
        // processing must be true before the thread starts; otherwise its first iteration would
        // see false and exit at once.
        this.processing = true;
        this.processThread.start();
    }

    /**
     * Enqueues the commands in argument order, blocking while the queue is full. The commands run
     * later on the worker thread, not on the caller's thread.
     */
    public void sendMessages(MatchCommand... cmds) throws InterruptedException {
        logger.info("send {} match commands to queue with size {}...", cmds.length, queue.size());
        for (MatchCommand cmd : cmds) {
            queue.put(cmd);
        }
    }

    /**
     * Stops the loop by clearing processing and interrupting a blocked poll, then waits up to 5 s.
     * processThread is set to null even if the thread has not ended within that time.
     */
    public void shutdown() {
        if (this.processThread == null) {
            throw new RuntimeException("Cannot shutdown because process thread not start.");
        }
        logger.info("shutdown match service {}...", this.symbol);
        this.processing = false;
        this.processThread.interrupt();
        try {
            this.processThread.join(5000);
        } catch (InterruptedException e) {
            logger.warn("interrupted when shutdown match service of " + this.symbol, e);
        }
        this.processThread = null;
    }

    public DepthSnapshot getDepthSnapshot() {
        return this.depthSnapshot;
    }

    /**
     * Once true, processMessage ignores every later message. It is set when a sequence gap cannot
     * be filled from storage, or when sending results is interrupted.
     */
    private boolean hasFatalError = false;

    /**
     * Applies one order message in sequence order. It drops duplicates, fills gaps by reloading
     * messages through matchOperator, and parks or cancels stop orders. Everything else goes to
     * processNonStopOrder, and afterwards stop orders triggered by the resulting price move are
     * executed.
     */
    public void processMessage(OrderMessage msg) {
        if (hasFatalError) {
            logger.error("[MATCH] cannot process message because fatal error occured.");
            return;
        }
        final String traceId = msg.traceId;
        // Example: with sequenceId 100, a message with seqId 100 or 98 is ignored as already
        // applied.
        if (msg.seqId <= this.sequenceId) {
            // skip lower sequence:
            logger.info("[{}] skip lower sequence: current order sequence {} <= last sequence {}!", traceId,
                    msg.seqId, this.sequenceId);
            return;
        }
        // Gap handling. With sequenceId 100 and a message whose previousSeqId is 105, messages are
        // loaded using 100, and the first one must chain from 100. Each loaded message is then
        // processed recursively, which advances sequenceId. The incoming msg is only applied if it
        // is part of the loaded list.
        if (msg.previousSeqId != this.sequenceId) {
            logger.warn("[{}] message lost: order {} has WRONG previous sequence id: expected {}, actual {}", traceId,
                    msg.orderId, this.sequenceId, msg.previousSeqId);
            List<OrderMessage> messages = this.matchOperator.loadOrderMessagesFrom(msg.sequenceIndex, msg.symbol,
                    this.sequenceId);
            if (messages.isEmpty()) {
                logger.error("[{}] message lost and cannot reload from seqId = {} from db: empty.", traceId,
                        this.sequenceId);
                hasFatalError = true;
                return;
            }
            OrderMessage first = messages.get(0);
            if (first.previousSeqId != this.sequenceId) {
                logger.error("[{}] message loaded from db has WRONG previous sequence id: expected {}, actual {}",
                        traceId, this.sequenceId, first.previousSeqId);
                hasFatalError = true;
                return;
            }
            for (OrderMessage m : messages) {
                processMessage(m);
            }
            return;
        }
        // The sequence id advances before any matching, so a message that only parks a stop order
        // or gets a failed cancel still counts as consumed.
        this.sequenceId = msg.seqId;
        try (TimerMetric m = Metrics.measureTime("process_match")) {
            // A positive triggerOn marks a stop message. The stop handling below applies only once
            // marketPrice is positive; before the first fill, such messages go straight to
            // processNonStopOrder.
            final boolean isStop = msg.triggerOn.signum() > 0;
            // check market price and trigger:
            if (isStop) {
                if (marketPrice.signum() > 0) {
                    // feature flag 1024: trailing stop order:
                    boolean isTrailing = OrderFeature.hasFeature(msg.features, OrderFeature.TRAILING_STOP);
                    switch (msg.type) {
                    case BUY_LIMIT:
                    case BUY_MARKET:
                        if (isTrailing) {
                            // buy book: add to trailing list:
                            final StopOrderItem item = new StopOrderItem(msg, this.marketPrice);
                            this.stopBuyBook.add(item);
                            this.trailingBuyList.addItem(item);
                            return;
                        } else {
                            // A plain stop buy waits while marketPrice < triggerOn. Example:
                            // market 100, trigger 105, so the order is parked. With trigger 95 the
                            // code falls through to break and the order executes immediately as a
                            // regular buy.
                            if (marketPrice.compareTo(msg.triggerOn) < 0) {
                                // buy book: market price < trigger price: add to stop buy book:
                                final StopOrderItem item = new StopOrderItem(msg, this.marketPrice);
                                this.stopBuyBook.add(item);
                                return;
                            }
                        }
                        break;
                    case SELL_LIMIT:
                    case SELL_MARKET:
                        if (isTrailing) {
                            // sell book: add to trailing list:
                            final StopOrderItem item = new StopOrderItem(msg, this.marketPrice);
                            this.stopSellBook.add(item);
                            this.trailingSellList.addItem(item);
                            return;
                        } else {
                            // Mirror rule for a plain stop sell. Example: market 100, trigger 95,
                            // so the order is parked. With trigger 105 it executes now.
                            if (marketPrice.compareTo(msg.triggerOn) > 0) {
                                // sell book: market price > trigger price: add to stop sell book:
                                final StopOrderItem item = new StopOrderItem(msg, this.marketPrice);
                                this.stopSellBook.add(item);
                                return;
                            }
                        }
                        break;
                    // The trailing list is checked first because a trailing item also sits in
                    // stopBuyBook, and both entries must be removed. If neither holds refSeqId,
                    // break falls through to processNonStopOrder, where the cancel is tried
                    // against the resting limit book.
                    case CANCEL_BUY: {
                        // try remove StopOrderItem from buy trailing list and remove from stop-buy-book:
                        TrailingStopItem buyTrailingItem = this.trailingBuyList.removeItem(msg.refSeqId);
                        if (buyTrailingItem != null) {
                            this.stopBuyBook.remove(buyTrailingItem.stopOrderItem.seqId);
                            doCancelStopOrder(traceId, msg, buyTrailingItem.stopOrderItem);
                            return;
                        }
                        // not in trailing list, try remove from stop-buy-book:
                        StopOrderItem buyStopItem = this.stopBuyBook.remove(msg.refSeqId);
                        if (buyStopItem != null) {
                            doCancelStopOrder(traceId, msg, buyStopItem);
                            return;
                        }
                        break;
                    }
                    case CANCEL_SELL: {
                        // try remove StopOrderItem from sell trailing list and remove from stop-sell-book:
                        TrailingStopItem sellTrailingItem = this.trailingSellList.removeItem(msg.refSeqId);
                        if (sellTrailingItem != null) {
                            this.stopSellBook.remove(sellTrailingItem.stopOrderItem.seqId);
                            doCancelStopOrder(traceId, msg, sellTrailingItem.stopOrderItem);
                            return;
                        }
                        // not in trailing list, try remove from stop-sell-book:
                        StopOrderItem sellStopItem = this.stopSellBook.remove(msg.refSeqId);
                        if (sellStopItem != null) {
                            doCancelStopOrder(traceId, msg, sellStopItem);
                            return;
                        }
                        break;
                    }
                    default:
                        // The thrown exception is not caught by processMessage; only
                        // InterruptedException is. It therefore reaches the worker loop, which
                        // stops the process.
                        throw new IllegalArgumentException("Invalid message type for stop order: " + msg.type);
                    }
                }
            }

            // The price before and after matching is compared to decide which side to check. A
            // rise can only trigger stop buys, a fall only stop sells, and an unchanged price
            // checks neither.
            final BigDecimal previousPrice = this.marketPrice;
            processNonStopOrder(traceId, msg);
            int cmp = this.marketPrice.compareTo(previousPrice);
            if (cmp > 0) {
                // market price increased:
                logger.debug("[{}] check stop-buy-book...", traceId);
                // Keeps triggering the first stop buy while marketPrice >= its triggerOn. Each
                // triggered order can move the price again, so triggers can chain within one
                // message. Example: market goes 100→106 with stop buys at 105 and 110. The 105
                // order fires, and if its fills lift the price to 110, the 110 order fires too.
                // When the loop ends, trailing sell items are repriced.
                for (;;) {
                    // check trigger:
                    StopOrderItem first = this.stopBuyBook.getFirst();
                    if (first == null || marketPrice.compareTo(first.triggerOn) < 0) {
                        List<TrailingStopItem> updates = trailingSellList.removeToBeUpdatedItems(this.marketPrice);
                        logger.debug("update {} trailing stop items...", updates.size());
                        for (TrailingStopItem item : updates) {
                            // Each repriced item is taken out of the stop-sell book before
                            // resetTrailing and added back afterwards, and it is registered again
                            // in the trailing list.
                            this.stopSellBook.remove(item.stopOrderItem.seqId);
                            item.stopOrderItem.resetTrailing(this.marketPrice);
                            this.stopSellBook.add(item.stopOrderItem);
                            this.trailingSellList.addItem(item.stopOrderItem);
                        }
                        return;
                    }
                    logger.info("[{}] trigger stop buy: {}...", traceId, first);
                    // The order is removed from the stop book, and from the trailing list if
                    // trailing, before it executes, so later rounds of this loop cannot pick it up
                    // again.
                    stopBuyBook.remove(first.seqId);
                    if (first.isTrailing) {
                        trailingBuyList.removeItem(first.seqId);
                    }
                    processNonStopOrder(traceId, first.orderMessage);
                }
            }
            if (cmp < 0) {
                // market price decreased:
                logger.debug("[{}] check stop-sell-book...", traceId);
                for (;;) {
                    StopOrderItem first = this.stopSellBook.getFirst();
                    // Mirror of the stop-buy loop. It triggers while marketPrice <= the first stop
                    // sell's triggerOn, then reprices the trailing buy items for the lower price.
                    if (first == null || marketPrice.compareTo(first.triggerOn) > 0) {
                        List<TrailingStopItem> updates = trailingBuyList.removeToBeUpdatedItems(this.marketPrice);
                        logger.debug("update {} trailing stop items...", updates.size());
                        for (TrailingStopItem item : updates) {
                            this.stopBuyBook.remove(item.stopOrderItem.seqId);
                            item.stopOrderItem.resetTrailing(this.marketPrice);
                            this.stopBuyBook.add(item.stopOrderItem);
                            this.trailingBuyList.addItem(item.stopOrderItem);
                        }
                        return;
                    }
                    logger.info("[{}] trigger stop sell: {}...", traceId, first);
                    stopSellBook.remove(first.seqId);
                    if (first.isTrailing) {
                        trailingSellList.removeItem(first.seqId);
                    }
                    processNonStopOrder(traceId, first.orderMessage);
                }
            }
        } catch (InterruptedException e) {
            // sequenceId has already advanced, so this message could not be retried; the flag
            // blocks all later messages instead.
            hasFatalError = true;
            logger.error("interrupted when process order.", e);
        }
    }

    /**
     * Captures sequence id, all four books, market price and hash status into one snapshot and
     * hands it to matchSnapshotService.dump.
     */
    public void dumpSnapshotToFile() {
        logger.info("start dump {} match snapshot...", symbol);
        try (TimerMetric m = Metrics.measureTime("dump_snapshot")) {
            logger.info("build dump {} snapshot...", symbol);
            MatchSnapshot snapshot = new MatchSnapshot(this.version, this.symbol, this.sequenceId,
                    new OrderBookSnapshot(this.buyBook), new OrderBookSnapshot(this.sellBook),
                    new StopOrderBookSnapshot(this.stopBuyBook), new StopOrderBookSnapshot(this.stopSellBook),
                    this.marketPrice, this.hashStatus.getStatus());
            logger.info("dump {} match snapshot built ok.", symbol);
            matchSnapshotService.dump(snapshot);
        }
    }

    /**
     * Turns the message into OrderItem objects and dispatches on type. Market buys carry the money
     * budget in price and no amount, while market sells carry an amount and no price. Cancels
     * build a second item from refSeqId, refOrderId and price to locate the target order. Any
     * other type throws.
     */
    void processNonStopOrder(final String traceId, OrderMessage message) throws InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] match service status before process:\n{}", traceId, dumpToString());
        }
        // feature flags: 1 = fill-or-kill, 8 = immediate-or-cancel, 2 = post-only
        switch (message.type) {
        case BUY_LIMIT: {
            OrderItem buyLimitItem = new OrderItem(OrderDirection.BUY, message.seqId, message.orderId, message.userId,
                    message.price, message.amount, message.features, message.createdAt);
            doLimitOrder(traceId, message.seqId, buyLimitItem,
                    OrderFeature.hasFeature(message.features, OrderFeature.FILL_OR_KILL),
                    OrderFeature.hasFeature(message.features, OrderFeature.IMMEDIATE_OR_CANCEL),
                    OrderFeature.hasFeature(message.features, OrderFeature.POST_ONLY), this.sellBook, this.buyBook);
            break;
        }
        case BUY_MARKET: {
            OrderItem buyMarketItem = new OrderItem(OrderDirection.BUY, message.seqId, message.orderId, message.userId,
                    message.price, null, message.features, message.createdAt);
            doMarketOrder(traceId, message.seqId, buyMarketItem, this.sellBook, this.buyBook);
            break;
        }
        case SELL_LIMIT: {
            OrderItem sellLimitItem = new OrderItem(OrderDirection.SELL, message.seqId, message.orderId,
                    message.userId, message.price, message.amount, message.features, message.createdAt);
            doLimitOrder(traceId, message.seqId, sellLimitItem,
                    OrderFeature.hasFeature(message.features, OrderFeature.FILL_OR_KILL),
                    OrderFeature.hasFeature(message.features, OrderFeature.IMMEDIATE_OR_CANCEL),
                    OrderFeature.hasFeature(message.features, OrderFeature.POST_ONLY), this.buyBook, this.sellBook);
            break;
        }
        case SELL_MARKET: {
            OrderItem sellMarketItem = new OrderItem(OrderDirection.SELL, message.seqId, message.orderId,
                    message.userId, null, message.amount, message.features, message.createdAt);
            doMarketOrder(traceId, message.seqId, sellMarketItem, this.buyBook, this.sellBook);
            break;
        }
        case CANCEL_BUY: {
            OrderItem cancelBuyItem = new OrderItem(OrderDirection.BUY, message.seqId, message.orderId, message.userId,
                    null, null, message.features, message.createdAt);
            // Only the fields set here are available to OrderBook.remove for finding the resting
            // order. createdAt is 0 and amount is null.
            OrderItem toBeFoundBuy = new OrderItem(OrderDirection.BUY, message.refSeqId, message.refOrderId,
                    message.userId, message.price, null, message.features, 0);
            doCancelLimitOrder(traceId, cancelBuyItem, toBeFoundBuy, this.buyBook);
            break;
        }
        case CANCEL_SELL: {
            OrderItem cancelSellItem = new OrderItem(OrderDirection.SELL, message.seqId, message.orderId,
                    message.userId, null, null, message.features, message.createdAt);
            OrderItem toBeFoundSell = new OrderItem(OrderDirection.SELL, message.refSeqId, message.refOrderId,
                    message.userId, message.price, null, message.features, 0);
            doCancelLimitOrder(traceId, cancelSellItem, toBeFoundSell, this.sellBook);
            break;
        }
        default:
            throw new RuntimeException("Unsupported type of message: " + message.getClass().getName());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] match service status after process:\n{}", traceId, dumpToString());
        }
    }

    /**
     * execute limit order, may fully filled, partial filled, pending or cancel.
     */
    void doLimitOrder(final String traceId, long seqId, OrderItem taker, boolean fillOrKill, boolean immediateOrCancel,
            boolean postOnly, OrderBook makerBook, OrderBook takerBook) throws InterruptedException {
        // Every tick and result produced for this order carries the taker's createdAt, not the
        // current clock.
        final long ts = taker.createdAt;
        // Post-only orders are rejected whole if they would cross the first maker. Example: first
        // sell at 100 means a post-only buy at 100 is cancelled, while one at 99.9 continues and
        // can rest.
        if (postOnly) {
            // first order in makerBook:
            OrderItem first = makerBook.getFirst();
            if (first != null) {
                if (taker.direction == OrderDirection.BUY && taker.price.compareTo(first.price) >= 0) {
                    cancelAllForLimitOrder(traceId, taker);
                    return;
                }
                if (taker.direction == OrderDirection.SELL && taker.price.compareTo(first.price) <= 0) {
                    cancelAllForLimitOrder(traceId, taker);
                    return;
                }
            }
        }
        // The fill-or-kill pre-check sums maker amounts at acceptable prices without changing any
        // book. Example: buy 5 @ 100 against sells 2@99, 2@100, 3@101. The sum reaches 4, then 101
        // > 100 stops the walk, and 4 < 5 cancels the order. Against 2@99 and 4@100 the sum is 6
        // >= 5, so matching proceeds.
        if (fillOrKill) {
            // check up to MAX_MATCHES orders in makerBook:
            int matchCount = 0;
            if (taker.direction == OrderDirection.BUY) {
                // buy limit order: check sell orders:
                BigDecimal canFilled = BigDecimal.ZERO;
                for (OrderItem maker : makerBook.items()) {
                    if (maker.price.compareTo(taker.price) <= 0) {
                        canFilled = canFilled.add(maker.amount);
                        matchCount++;
                        if (matchCount > MAX_MATCHES || canFilled.compareTo(taker.amount) >= 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (matchCount > MAX_MATCHES || canFilled.compareTo(taker.amount) < 0) {
                    cancelAllForLimitOrder(traceId, taker);
                    return;
                }
            } else if (taker.direction == OrderDirection.SELL) {
                // sell limit order: check buy orders:
                BigDecimal canFilled = BigDecimal.ZERO;
                for (OrderItem maker : makerBook.items()) {
                    if (maker.price.compareTo(taker.price) >= 0) {
                        canFilled = canFilled.add(maker.amount);
                        matchCount++;
                        if (matchCount > MAX_MATCHES || canFilled.compareTo(taker.amount) >= 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (matchCount > MAX_MATCHES || canFilled.compareTo(taker.amount) < 0) {
                    cancelAllForLimitOrder(traceId, taker);
                    return;
                }
            } else {
                throw new RuntimeException("Unexpected code.");
            }
        }
        // check if can match:
        MatchMessage matchResult = MatchMessage.buildMatchedMessage(traceId, taker.orderId, this.symbol, ts);
        // Price improvement refunded to a buy taker, adding (takerPrice − makerPrice) × amount for
        // each fill. Example: buy at 100 filling 2 @ 98 and 1 @ 99 gives 2×2 + 1×1 = 5. For sell
        // takers it stays zero.
        BigDecimal takerUnfreezeTotal = BigDecimal.ZERO;
        for (;;) {
            // check if can match first:
            OrderItem maker = makerBook.getFirst();
            if (maker == null) {
                break;
            }
            // Stops at the first maker whose price the taker does not accept.
            if (taker.direction == OrderDirection.BUY && taker.price.compareTo(maker.price) < 0) {
                break;
            }
            if (taker.direction == OrderDirection.SELL && taker.price.compareTo(maker.price) > 0) {
                break;
            }
            // match by price of makerOrder:
            this.marketPrice = maker.price;
            BigDecimal amount = taker.amount.min(maker.amount); // 取最小:
            // trade:
            taker.amount = taker.amount.subtract(amount);
            maker.amount = maker.amount.subtract(amount);
            if (taker.direction == OrderDirection.BUY) {
                takerUnfreezeTotal = takerUnfreezeTotal.add(taker.price.subtract(maker.price).multiply(amount));
            }
            OrderStatus makerStatus = maker.amount.compareTo(BigDecimal.ZERO) == 0 ? OrderStatus.FULLY_FILLED
                    : OrderStatus.PARTIAL_FILLED;
            // notify tick:
            notifyTick(traceId, this.symbol, seqId, taker.userId, maker.userId, taker.orderId, taker.direction,
                    maker.orderId, this.marketPrice, // price
                    amount, // amount
                    ts);
            // add a match result:
            matchResult.addMatchRecord(
                    new MatchMessage.MatchedRecord(taker.orderId, maker.orderId, this.marketPrice, amount, makerStatus));
            // The hash is updated once per fill, in fill order, before the maker can be removed.
            updateHashStatusAfterMatch(taker, maker, this.marketPrice, amount);
            // A partly filled maker stays in its book with the reduced amount; only fully filled
            // makers are removed.
            if (makerStatus == OrderStatus.FULLY_FILLED) {
                makerBook.remove(maker);
            }
            if (taker.amount.compareTo(BigDecimal.ZERO) == 0) {
                // taker is fullfilled:
                taker = null;
                break;
            }
            // Matching stops after MAX_MATCHES records even if more makers would cross. The
            // remainder is then reported as cancelled instead of resting.
            if (matchResult.size() >= MAX_MATCHES) {
                // exceed max matches:
                break;
            }
        }
        // An unfilled remainder rests in takerBook only when the order is not IOC and the match
        // cap was not reached. The hash is updated for the remainder either way.
        if (taker != null) {
            // taker is NOT fullfilled:
            if (immediateOrCancel) {
                // taker is cancelled:
            } else {
                // taker is NOT exceed max matches:
                if (matchResult.size() < MAX_MATCHES) {
                    // add remaining to take book:
                    takerBook.add(taker);
                }
            }
            updateHashStatusAfterLimitOrder(taker);
        }
        // With no fills, an IOC remainder is fully cancelled. A non-IOC order that rested without
        // any fill sends no MatchMessage here.
        if (matchResult.isEmpty()) {
            if (taker != null && immediateOrCancel) {
                // no match and immediate-or-cancel:
                cancelAllForLimitOrder(traceId, taker);
            }
        } else {
            // With fills, status is FULLY_FILLED if nothing is left, otherwise PARTIAL_FILLED. It
            // becomes PARTIAL_CANCELLED, with the leftover as takerUnfreezeAmount, when IOC or the
            // cap dropped the remainder. Example: IOC buy of 5 fills 3, giving PARTIAL_CANCELLED
            // with unfreeze amount 2.
            matchResult.takerStatus = taker == null ? OrderStatus.FULLY_FILLED : OrderStatus.PARTIAL_FILLED;
            matchResult.takerUnfreezePrice = takerUnfreezeTotal;
            if (taker != null && (immediateOrCancel || matchResult.size() >= MAX_MATCHES)) {
                // has partial unfilled and immediate-or-cancel or exceed max matches:
                logger.debug("[{}] partial cancel {} order {}.", traceId,
                        immediateOrCancel ? "IOC" : "max-matched-limit", taker.orderId);
                matchResult.takerStatus = OrderStatus.PARTIAL_CANCELLED;
                matchResult.takerUnfreezeAmount = taker.amount;
            }
            notifyMatchResult(traceId, matchResult);
        }
    }

    /**
     * execute market order: match as much as possible and unfreeze the rest.
     */
    void doMarketOrder(final String traceId, long seqId, OrderItem taker, OrderBook makerBook, OrderBook takerBook)
            throws InterruptedException {
        // Market orders walk the opposite book with no price limit and never rest: whatever is
        // left is returned through the unfreeze fields.
        final long ts = taker.createdAt;
        MatchMessage matchResult = MatchMessage.buildMatchedMessage(traceId, taker.orderId, this.symbol, ts);
        // For a buy, taker.price is the total money budget. Example: budget 1000, baseScale 2,
        // maker 3@300. 1000/300 rounds down to 3.33, min with 3 gives 3, spending 900 and leaving
        // 100. Next maker 1@101: 100/101 gives 0.99, spending 99.99 and leaving 0.01. Next,
        // 0.01/102 rounds to 0.00 and the loop ends.
        BigDecimal totalMoneyLeft = taker.price; // unit: paymentCoin
        for (;;) {
            OrderItem maker = makerBook.getFirst();
            if (maker == null) {
                break;
            }
            if (taker.direction == OrderDirection.BUY) {
                // 剩余资金可买量:
                BigDecimal amount = totalMoneyLeft.divide(maker.price, this.baseScale, RoundingMode.DOWN);
                // A zero affordable amount ends the loop, and the remaining money is reported as
                // takerUnfreezePrice.
                if (amount.signum() == 0) {
                    break;
                }
                amount = amount.min(maker.amount); // 取最小:
                this.marketPrice = maker.price;
                BigDecimal spend = maker.price.multiply(amount);
                totalMoneyLeft = totalMoneyLeft.subtract(spend);
                // trade:
                maker.amount = maker.amount.subtract(amount);
                OrderStatus makerStatus = maker.amount.signum() == 0 ? OrderStatus.FULLY_FILLED
                        : OrderStatus.PARTIAL_FILLED;
                // notify
                notifyTick(traceId, this.symbol, seqId, taker.userId, maker.userId, taker.orderId, taker.direction,
                        maker.orderId, this.marketPrice, amount, ts);
                // add a match result:
                matchResult.addMatchRecord(new MatchMessage.MatchedRecord(taker.orderId, maker.orderId,
                        this.marketPrice, amount, makerStatus));
                updateHashStatusAfterMatch(taker, maker, this.marketPrice, amount);
                if (makerStatus == OrderStatus.FULLY_FILLED) {
                    makerBook.remove(maker);
                }
                if (matchResult.size() >= MAX_MATCHES) {
                    break;
                }
            } else {
                // taker.direction == OrderDirection.SELL
                BigDecimal amount = taker.amount.min(maker.amount); // match sell order's amount
                if (amount.signum() == 0) {
                    break;
                }
                this.marketPrice = maker.price;
                // trade:
                taker.amount = taker.amount.subtract(amount);
                maker.amount = maker.amount.subtract(amount);
                OrderStatus makerStatus = maker.amount.compareTo(BigDecimal.ZERO) == 0 ? OrderStatus.FULLY_FILLED
                        : OrderStatus.PARTIAL_FILLED;
                // notify
                notifyTick(traceId, this.symbol, seqId, taker.userId, maker.userId, taker.orderId, taker.direction,
                        maker.orderId, this.marketPrice, amount, ts);
                // add a match result:
                matchResult.addMatchRecord(new MatchMessage.MatchedRecord(taker.orderId, maker.orderId,
                        this.marketPrice, amount, makerStatus));
                updateHashStatusAfterMatch(taker, maker, this.marketPrice, amount);
                if (makerStatus == OrderStatus.FULLY_FILLED) {
                    makerBook.remove(maker);
                }
                if (matchResult.size() >= MAX_MATCHES) {
                    break;
                }
            }
        }
        updateHashStatusAfterMarketOrder(taker);
        // Any fill at all yields FULLY_FILLED, even when money or amount remains; that remainder
        // is reported through the unfreeze fields. No maker at all yields FULLY_CANCELLED.
        matchResult.takerStatus = matchResult.hasMatchRecord() ? OrderStatus.FULLY_FILLED : OrderStatus.FULLY_CANCELLED;
        if (taker.direction == OrderDirection.BUY) {
            matchResult.takerUnfreezePrice = totalMoneyLeft;
        } else {
            matchResult.takerUnfreezeAmount = taker.amount;
        }
        notifyMatchResult(traceId, matchResult);
    }

    /**
     * Removes the target using the probe item. On success it reports CANCELLED with the removed
     * order's price and remaining amount and updates the hash. When OrderBook.remove returns null
     * it reports CANCEL_FAILED and the hash is left unchanged.
     */
    void doCancelLimitOrder(final String traceId, OrderItem cancelItem, OrderItem toBeFound, OrderBook orderBook)
            throws InterruptedException {
        final long ts = cancelItem.createdAt;
        OrderItem origin = orderBook.remove(toBeFound);
        MatchMessage message = null;
        if (origin == null) {
            logger.info("[{}] cancel order {} failed for target order {}.", traceId, cancelItem.orderId,
                    toBeFound.orderId);
            // build message:
            message = buildCancelFailedMessage(traceId, cancelItem.orderId, toBeFound.orderId, cancelItem.createdAt);
        } else {
            logger.info("[{}] cancel order {} ok for target order {}.", traceId, cancelItem.orderId, origin.orderId);
            updateHashStatusAfterCancelLimitOrder(origin);
            // build message:
            message = buildCancelOkMessage(traceId, cancelItem.orderId, origin.orderId, origin.price, origin.amount, ts);
        }
        notifyMatchResult(traceId, message);
    }

    /**
     * The caller has already removed the item from the stop book and trailing list. The result
     * reports the original message's price and amount, and no hash update happens for stop
     * cancels.
     */
    void doCancelStopOrder(final String traceId, OrderMessage cancelMessage, StopOrderItem item)
            throws InterruptedException {
        final long ts = cancelMessage.createdAt;
        MatchMessage message = null;
        logger.info("[{}] cancel stop order {} ok for target order {}.", traceId, cancelMessage.orderId,
                cancelMessage.refOrderId);
        // build message:
        message = buildCancelOkMessage(traceId, cancelMessage.orderId, item.orderMessage.orderId,
                item.orderMessage.price, item.orderMessage.amount, ts);
        notifyMatchResult(traceId, message);
    }

    // build cancel result if match engine rejected limit order:
    void cancelAllForLimitOrder(final String traceId, OrderItem taker) throws InterruptedException {
        MatchMessage message = new MatchMessage(traceId, MatchResultType.CANCELLED, taker.orderId, this.symbol,
                taker.createdAt);
        message.takerStatus = OrderStatus.FULLY_CANCELLED;
        message.cancelledOrderId = taker.orderId;
        message.cancelledOrderPrice = taker.price;
        message.cancelledOrderAmount = taker.amount;
        // unfreeze taker's all paymentCoin or baseCoin:
        if (taker.direction == OrderDirection.BUY) {
            message.takerUnfreezePrice = taker.price;
        } else {
            message.takerUnfreezeAmount = taker.amount;
        }
        notifyMatchResult(traceId, message);
    }

    MatchMessage buildCancelOkMessage(String traceId, long orderId, long cancelledOrderId,
            BigDecimal cancelledOrderPrice, BigDecimal cancelledOrderAmount, long createdAt) {
        MatchMessage msg = new MatchMessage(traceId, MatchResultType.CANCELLED, orderId, this.symbol, createdAt);
        msg.cancelledOrderId = cancelledOrderId;
        msg.cancelledOrderPrice = cancelledOrderPrice;
        msg.cancelledOrderAmount = cancelledOrderAmount;
        return msg;
    }

    MatchMessage buildCancelFailedMessage(String traceId, long orderId, long cancelledOrderId, long createdAt) {
        MatchMessage msg = new MatchMessage(traceId, MatchResultType.CANCEL_FAILED, orderId, this.symbol, createdAt);
        msg.cancelledOrderId = cancelledOrderId;
        return msg;
    }

    /**
     * Builds buy and sell depth up to maxDepth, stamps the current sequence id, market price and
     * the given timestamp, replaces depthSnapshot and publishes it through matchOperator.
     */
    void updateDepthSnapshot(long seqId, long timestamp) {
        List<OrderSnapshot> buyOrders = buyBook.getSnapshot(maxDepth);
        List<OrderSnapshot> sellOrders = sellBook.getSnapshot(maxDepth);
        this.depthSnapshot = new DepthSnapshot(this.symbol, this.sequenceId, timestamp, this.marketPrice, buyOrders,
                sellOrders);
        this.matchOperator.updateDepthSnapshot(this.symbol, seqId, this.depthSnapshot);
    }

    void notifyTick(String traceId, String symbol, long seqId, long takerUserId, long makerUserId, long takerOrderId,
            OrderDirection takerDirection, long makerOrderId, BigDecimal price, BigDecimal amount, long time)
            throws InterruptedException {
        TickMessage tick = new TickMessage(traceId, symbol, seqId, takerUserId, makerUserId, takerOrderId,
                takerDirection.value, makerOrderId, price, amount, time);
        logger.debug("[{}] send tick message: {}", traceId, tick);
        matchOperator.sendTickMessage(tick);
    }

    /**
     * Stamps the current hash, so every hash update made for this order must happen before this
     * call; doLimitOrder updates the remainder's hash first for this reason. The message is then
     * sent and saved with the slave flag.
     */
    void notifyMatchResult(String traceId, MatchMessage matchMessage) throws InterruptedException {
        // set hash status to result:
        matchMessage.hashStatus = getHashStatusAsString();
        logger.debug("notify match message: {}...", matchMessage.orderId, matchMessage.hashStatus);
        try (TimerMetric m = Metrics.measureTime("save_matched_message")) {
            matchOperator.sendAndSaveMatchMessage(this.symbol, matchMessage, slave);
        }
    }

    private void updateHashStatusAfterMatch(OrderItem taker, OrderItem maker, BigDecimal matchPrice,
            BigDecimal matchAmount) {
        this.hashBuffer.clear();
        // Direction becomes 1 or 0, followed by ids, price and amount. The fields and their order
        // define the hash, so changing them changes every later hash value.
        this.hashBuffer.putInt(taker.direction.value ? 1 : 0).putLong(taker.seqId).putLong(taker.orderId)
                .putInt(maker.direction.value ? 1 : 0).putLong(maker.seqId).putLong(maker.orderId)
                .putBigDecimals(matchPrice, matchAmount);
        this.hashStatus.updateStatus(this.hashBuffer.flip());
    }

    private void updateHashStatusAfterLimitOrder(OrderItem maker) {
        this.hashBuffer.clear();
        // A limit remainder is hashed with its price and remaining amount, whether it rests or is
        // dropped.
        this.hashBuffer.putInt(maker.direction.value ? 1 : 0).putLong(maker.seqId).putLong(maker.orderId)
                .putBigDecimals(maker.price, maker.amount);
        this.hashStatus.updateStatus(this.hashBuffer.flip());
    }

    private void updateHashStatusAfterMarketOrder(OrderItem maker) {
        this.hashBuffer.clear();
        // Market leftovers are hashed by amount only, with no price.
        this.hashBuffer.putInt(maker.direction.value ? 1 : 0).putLong(maker.seqId).putLong(maker.orderId)
                .putBigDecimal(maker.amount);
        this.hashStatus.updateStatus(this.hashBuffer.flip());
    }

    private void updateHashStatusAfterCancelLimitOrder(OrderItem order) {
        this.hashBuffer.clear();
        // Same layout as the limit-remainder hash, fed with the removed order's price and
        // remaining amount.
        this.hashBuffer.putInt(order.direction.value ? 1 : 0).putLong(order.seqId).putLong(order.orderId)
                .putBigDecimals(order.price, order.amount);
        this.hashStatus.updateStatus(this.hashBuffer.flip());
    }

    public String getHashStatusAsString() {
        return this.hashStatus.getStatusAsString();
    }

    public void dump() {
        {
            // Prints sells, then the market price line, then buys, then the hash.
            System.out.println(String.format("S: %5d total", this.sellBook.size()));
            this.sellBook.dump(true);
        }
        {
            System.out.println(String.format("P: $%.8f ----------------", this.marketPrice));
            this.buyBook.dump(false);
            System.out.println(String.format("B: %5d total", this.buyBook.size()));
            // BigInteger(1, ...) reads the status bytes as unsigned, so %032x prints a zero-padded
            // hex value with no sign.
            System.out.println(String.format("%032x\n", new BigInteger(1, this.hashStatus.getStatus())));
        }
    }

    /**
     * Same layout as dump, but written into a string. processNonStopOrder logs it before and after
     * each order when debug logging is on.
     */
    public String dumpToString() {
        final StringBuilder buffer = new StringBuilder(1024);
        buffer.append(String.format("MATCH: %s", this.symbol)).append('\n');
        buffer.append(String.format("S: %5d more", this.sellBook.size())).append('\n');
        this.sellBook.dump(buffer, true);
        buffer.append(String.format("P: $ %s ----------------", this.marketPrice)).append('\n');
        this.buyBook.dump(buffer, false);
        buffer.append(String.format("B: %5d more", this.buyBook.size())).append('\n');
        buffer.append(String.format("hash: %032x\n", new BigInteger(1, this.hashStatus.getStatus()))).append('\n');
        return buffer.toString();
    }
}
