/*
 * Sends messages to RocketMQ queues as JSON bytes and tags each one with its getTag value. Single,
 * delayed and batch sends all go through one MQProducer, which MessagingFactory starts before it
 * is passed in. Single and delayed sends share doSend, while batches call the producer's list send
 * directly. Every RocketMQ send failure is rethrown as an unchecked RuntimeException, so callers
 * handle no checked exceptions.
 */
package com.dallevex.crypto.messaging;

import com.dallevex.crypto.message.AbstractMessage;
import com.dallevex.crypto.util.JsonUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrap RocketMQ's MQProducer, serialize object to byte[] via JSON format.
 */
public class MessageProducer<T extends AbstractMessage> {

    final Logger logger = LoggerFactory.getLogger(getClass());

    final MQProducer producer;

    public MessageProducer(MQProducer producer) {
        this.producer = producer;
    }

    public void sendMessage(String queueName, T msg) {
        doSend(queueName, msg.getTag(), JsonUtil.writeJsonAsBytes(msg), false);
    }

    /**
     * Builds one RocketMQ Message per item on the same queue and sends them all in one batch call;
     * an empty list is logged and then returns without sending.
     */
    public void sendMessages(String queueName, List<T> msgs) {
        logger.info("send {} messages to queue: {}...", msgs.size(), queueName);
        if (msgs.isEmpty()) {
            return;
        }
        List<Message> messages = msgs.stream()
                .map(t -> new Message(queueName, t.getTag(), JsonUtil.writeJsonAsBytes(t))).collect(Collectors.toList());
        try {
            SendResult sr = producer.send(messages);
            logger.info("Send {} messages result: {}", msgs.size(), sr);
        } catch (MQClientException | MQBrokerException | InterruptedException | RemotingException e) {
            throw new RuntimeException(e);
        }
    }

    public void sendDelayedMessage(String queueName, T msg) {
        doSend(queueName, msg.getTag(), JsonUtil.writeJsonAsBytes(msg), true);
    }

    void doSend(String queueName, String tag, byte[] data, boolean delay) {
        logger.debug("send message to queue: {}...", queueName);
        Message msg = new Message(queueName, tag, data);
        if (delay) {
            // Delay level 2 asks the broker to hold the message before delivery; the length of the
            // wait comes from the broker's delay-level setting.
            msg.setDelayTimeLevel(2);
        }
        try {
            SendResult sr = producer.send(msg);
            logger.debug("Send message result: {}", sr);
        } catch (MQClientException | MQBrokerException | InterruptedException | RemotingException e) {
            logger.error("Send message failed for " + e.getClass().getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * If the instance is a container-managed bean, this runs on bean destruction and shuts the
     * producer down.
     */
    @PreDestroy
    public synchronized void close() {
        logger.info("shutdown message producer...");
        this.producer.shutdown();
    }
}
