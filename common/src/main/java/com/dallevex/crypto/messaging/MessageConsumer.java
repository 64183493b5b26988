/*
 * Wraps a RocketMQ push consumer and shuts it down on close; MessagingFactory's builder passes one
 * that is already subscribed and started. Because close is synchronized, two callers never run
 * shutdown at the same moment.
 */
package com.dallevex.crypto.messaging;

import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrap RocketMQ's MQPushConsumer, handle message consume.
 */
public class MessageConsumer implements AutoCloseable {

    final Logger logger = LoggerFactory.getLogger(getClass());

    final MQPushConsumer consumer;

    public MessageConsumer(MQPushConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public synchronized void close() {
        logger.info("shutdown message consumer...");
        this.consumer.shutdown();
    }
}
