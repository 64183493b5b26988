/*
 * Assigns sequence ids to a batch of order messages for one sequence table in a single
 * transaction: each new order gets a row linking it to its symbol's previous id, and the matching
 * Order is marked SEQUENCED and returned for publishing.
 */
package com.dallevex.crypto.sequence;

import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.message.SequenceMessage;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.base.AbstractOrderSequence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SequenceHandler extends AbstractDbService {

    /**
     * rollbackFor Throwable makes checked exceptions roll back the batch too; callers reach this
     * through the injected bean, so the transaction proxy applies.
     */
    @MetricWith("sequence")
    @Transactional(rollbackFor = { Throwable.class })
    public List<Order> doSequenceOrders(final Class<? extends AbstractOrderSequence> orderSequenceClass, final AtomicLong sequence,
            final Map<String, Long> symbolLastSequenceIdHolders, final List<SequenceMessage> msgs) throws Exception {
        long t = System.currentTimeMillis();
        List<Order> orders = new ArrayList<>();
        List<AbstractOrderSequence> seqs = new ArrayList<>();
        Set<Long> set = new HashSet<>();
        for (SequenceMessage msg : msgs) {
            Long orderId = msg.orderId;
            if (set.contains(orderId)) {
                // already exist a batch messages contain the same order:
                continue;
            }
            set.add(orderId);
            // An order that already has a row in this table, such as a re-sent recent order, is
            // skipped and gets no new id.
            AbstractOrderSequence seq = db.from(orderSequenceClass).where("orderId = ?", orderId).first();
            if (seq != null) {
                logger.info("order {} already sequenced. ignore...", orderId);
                continue;
            }
            // Ids come from the counter shared by all slots, so they rise in processing order
            // across every table.
            long nextSeqId = sequence.incrementAndGet();
            Long prevId = symbolLastSequenceIdHolders.get(msg.symbol);
            Order order = db.get(Order.class, orderId);
            seq = orderSequenceClass.newInstance();
            // update seq:
            seq.id = nextSeqId;
            // Example: the holder has no BTC entry and the table's latest BTC row is 41; with the
            // counter at 56 this order gets 57 with previousId 41, the holder becomes 57, and the
            // next BTC order in the batch gets 58 with previousId 57.
            seq.previousId = prevId == null ? getLastSequenceId(orderSequenceClass, msg.symbol) : prevId.longValue();// get last seqId
            seq.orderId = msg.orderId;
            seq.symbol = msg.symbol;
            seq.createdAt = t;
            seqs.add(seq);
            // update holder:
            symbolLastSequenceIdHolders.put(msg.symbol, nextSeqId);
            // update order:
            order.status = OrderStatus.SEQUENCED;
            order.seqId = seq.id;
            order.previousSeqId = seq.previousId;
            orders.add(order);
            logger.info("order {} sequenced to {}.", msg.orderId, nextSeqId);
        }
        db.save(seqs);
        db.update(orders);
        return orders;
    }

    /**
     * Reads the highest id stored for the symbol in this table, used only when the in-memory
     * holder lacks the symbol; 0 means no predecessor.
     */
    long getLastSequenceId(final Class<? extends AbstractOrderSequence> orderSequenceClass, final String symbol) {
        AbstractOrderSequence seq = db.from(orderSequenceClass).where("symbol = ?", symbol).orderBy("id").desc().first();
        return seq == null ? 0 : seq.id;
    }
}
