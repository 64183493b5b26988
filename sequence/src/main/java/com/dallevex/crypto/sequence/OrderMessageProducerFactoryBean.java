/*
 * Registers, under the bean name prod_seq_match, a singleton OrderMessage producer built by the
 * injected MessagingFactory; SequenceServiceGroup injects it by that qualifier and hands it to
 * each SequenceService to publish sequenced orders.
 */
package com.dallevex.crypto.sequence;

import com.dallevex.crypto.message.OrderMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("prod_seq_match")
public class OrderMessageProducerFactoryBean implements FactoryBean<MessageProducer<OrderMessage>> {

    @Autowired
    MessagingFactory messagingFactory;

    @Override
    public MessageProducer<OrderMessage> getObject() throws Exception {
        return messagingFactory.createMessageProducer("prod_seq_match", OrderMessage.class);
    }

    @Override
    public Class<?> getObjectType() {
        // Only the raw MessageProducer type is reported, because the generic argument is erased at
        // runtime.
        return MessageProducer.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}
