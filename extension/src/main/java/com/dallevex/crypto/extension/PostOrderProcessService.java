/*
 * Consumes order IDs from the "q_post_order" queue and runs each order through the injected
 * post-order handlers in list order. init builds the consumer with this object as its listener
 * after injection, with five concurrent consumers, so onMessage can run on several threads at
 * once. A handler returning false stops the chain for that order, while an exception from one
 * handler is logged and the loop moves on to the next.
 */
package com.dallevex.crypto.extension;

import com.dallevex.crypto.message.LongMessage;
import com.dallevex.crypto.messaging.MessageConsumer;
import com.dallevex.crypto.messaging.MessageListener;
import com.dallevex.crypto.messaging.MessagingFactory;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Order;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * Process order post-match events by passing the order to each post order
 * handler.
 */
@Component
public class PostOrderProcessService extends AbstractDbService implements MessageListener<LongMessage> {

    /**
     * Not required, so when no handler beans exist the empty default stays and each message is
     * fetched but nothing runs.
     */
    @Autowired(required = false)
    List<PostOrderHandler> handlers = Arrays.asList(new PostOrderHandler[0]);

    @Autowired
    MessagingFactory messagingFactory;

    MessageConsumer postOrderMessageConsumer = null;

    @PostConstruct
    public void init() {
        logger.info("[post-order-process] there are {} post order handlers.", this.handlers.size());
        this.postOrderMessageConsumer = messagingFactory //
                .createMessageConsumerBuilder("q_post_order", LongMessage.class) //
                .withUniqueGroupName("PostOrder") //
                .withMessageListener(this) //
                .withConsumeConcurrent(5) //
                .build();
    }

    @Override
    public void onMessage(LongMessage msg) {
        // find order:
        logger.info("[{}] post process order {}...", msg.traceId, msg.orderId);
        Order order = db.fetch(Order.class, msg.orderId);
        // A missing order is only warned about; the message is not retried here.
        if (order == null) {
            logger.warn("[PostOrder] cannot find order {}.", msg.orderId);
            return;
        }
        for (PostOrderHandler handler : this.handlers) {
            try {
                // Returning false skips every remaining handler for this order.
                if (!handler.postProcess(msg.traceId, order)) {
                    break;
                }
            } catch (DuplicateKeyException dke) {
                // A duplicate key is logged at info level only, and the next handler still runs.
                logger.info("[{}] ignore duplicate key when post-process LongMessage: {}", msg.traceId, msg.orderId);
            } catch (Exception ex) {
                // Other failures are logged and do not stop the loop.
                logger.error("failed process post order.", ex);
            }
        }
    }
}
