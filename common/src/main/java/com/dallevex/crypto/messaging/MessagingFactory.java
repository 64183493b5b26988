/*
 * Creates RocketMQ producers and push consumers that share a name-server address taken from
 * configuration. Producers are started at once and wrapped in MessageProducer. Consumers are set
 * up through MessageConsumerBuilder, whose build checks the settings, registers an ordered
 * listener that decodes JSON, subscribes, starts and wraps the result in MessageConsumer. The
 * builder is an inner class, so it reads namesrv and port from the factory that created it.
 */
package com.dallevex.crypto.messaging;

import com.dallevex.crypto.message.AbstractMessage;
import com.dallevex.crypto.util.IpUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MessagingFactory {

    final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${crypto.messaging.namesrv:127.0.0.1:9876}")
    String namesrv;

    /**
     * Used only to keep unique group names distinct between processes on one host; defaults to 0
     * when unset.
     */
    @Value("${server.port:0}")
    int port;

    /**
     * Collects consumer options. Only the queue name and message type are required up front; the
     * other fields keep the defaults below until a with* method changes them.
     */
    public class MessageConsumerBuilder<T extends AbstractMessage> {

        final String queueName;
        final Class<T> msgType;
        ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;
        /**
         * The RocketMQ expression * subscribes to every tag on the queue.
         */
        String tag = "*";
        int concurrent = 1;
        int batchSize = 1;
        String groupName = null;
        MessageListener<T> listener = null;
        BatchMessageListener<T> batchListener = null;

        public MessageConsumerBuilder(String queueName, Class<T> msgType) {
            this.queueName = queueName;
            this.msgType = msgType;
        }

        /**
         * In RocketMQ clustering mode, consumers that share a group split the queue's messages
         * between them.
         */
        public MessageConsumerBuilder<T> withSharedGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        /**
         * A group name built from host and port puts each instance in its own group, so each
         * instance receives every message on the queue.
         */
        public MessageConsumerBuilder<T> withUniqueGroupName(String name) {
            this.groupName = uniqueGroupName(name);
            return this;
        }

        public MessageConsumerBuilder<T> withMessageListener(MessageListener<T> listener) {
            this.listener = listener;
            return this;
        }

        public MessageConsumerBuilder<T> withBatchMessageListener(BatchMessageListener<T> batchListener) {
            this.batchListener = batchListener;
            return this;
        }

        public MessageConsumerBuilder<T> withConsumeConcurrent(int concurrent) {
            this.concurrent = concurrent;
            return this;
        }

        public MessageConsumerBuilder<T> withConsumeBatchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public MessageConsumerBuilder<T> withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public MessageConsumerBuilder<T> withConsumeFromFirstOffset() {
            this.consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;
            return this;
        }

        public MessageConsumer build() {
            // A group name must be set through one of the two with*GroupName methods, and exactly
            // one kind of listener must be chosen.
            if (this.groupName == null || this.groupName.isEmpty()) {
                throw new IllegalArgumentException("Invalid groupName: " + this.groupName);
            }
            if (this.listener == null && this.batchListener == null) {
                throw new IllegalArgumentException("Must specify listener or batchListener");
            }
            if (this.listener != null && this.batchListener != null) {
                throw new IllegalArgumentException("Cannot specify both listener and batchListener");
            }
            logger.info("Create message consumer with group={}, tag={}, concurrent={}...", this.groupName, this.tag,
                    this.concurrent);
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(this.groupName);
            consumer.setNamesrvAddr(namesrv);
            consumer.setConsumeFromWhere(this.consumeFromWhere);
            // Min and max threads are both set to concurrent, which fixes the pool size.
            consumer.setConsumeThreadMin(this.concurrent);
            consumer.setConsumeThreadMax(this.concurrent);
            // batchSize caps how many messages arrive in one consumeMessage call, and the batch
            // listener gets them as one list.
            consumer.setConsumeMessageBatchMaxSize(this.batchSize);
            // With an orderly listener, RocketMQ locks each queue so that one thread at a time
            // handles its messages in order.
            consumer.registerMessageListener(new MessageListenerOrderly() {
                @Override
                public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                    try {
                        List<T> list = new ArrayList<>(msgs.size());
                        msgs.forEach(msg -> {
                            byte[] data = msg.getBody();
                            T message = JsonUtil.readJson(data, msgType);
                            list.add(message);
                        });
                        // With a single listener, the decoded messages are handed over one by one
                        // in arrival order.
                        if (listener != null) {
                            for (T t : list) {
                                listener.onMessage(t);
                            }
                        } else {
                            batchListener.onMessages(list);
                        }
                        return ConsumeOrderlyStatus.SUCCESS;
                    } catch (Exception e) {
                        logger.error("Consume message failed!", e);
                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                    }
                }
            });
            try {
                // The subscription has to be registered before start.
                consumer.subscribe(queueName, this.tag);
                consumer.start();
            } catch (MQClientException e) {
                logger.error("Start MQPushConsumer failed: " + e.getMessage(), e);
                throw new RuntimeException(e);
            }
            return new MessageConsumer(consumer);
        }
    }

    public <T extends AbstractMessage> MessageConsumerBuilder<T> createMessageConsumerBuilder(String queueName,
            Class<T> msgType) {
        return new MessageConsumerBuilder<>(queueName, msgType);
    }

    /**
     * Starts the producer before returning, so the caller can send at once; a failed start becomes
     * a RuntimeException.
     */
    public <T extends AbstractMessage> MessageProducer<T> createMessageProducer(String groupName, Class<T> msgType) {
        logger.info("Create message producer with group {}...", groupName);
        DefaultMQProducer producer = new DefaultMQProducer(groupName);
        producer.setNamesrvAddr(namesrv);
        try {
            producer.start();
        } catch (MQClientException e) {
            logger.error("Start MQProducer failed: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        logger.info("MQProducer with group {} started ok.", groupName);
        return new MessageProducer<>(producer);
    }

    String uniqueGroupName(String name) {
        String ipAddr = IpUtil.getIpAddress().replace(".", "_").replace(":", "_");
        return name + "_" + ipAddr + "_" + port;
    }
}
