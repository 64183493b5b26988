/*
 * Registers, under the bean name prod_order_seq, a singleton producer built by the injected
 * MessagingFactory; SequenceServiceGroup injects it by that qualifier to publish sequence messages
 * to q_order_to_seq.
 */
package com.dallevex.crypto.sequence;

import com.dallevex.crypto.message.LongMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("prod_order_seq")
public class SequenceMessageProducerFactoryBean implements FactoryBean<MessageProducer<LongMessage>> {

    @Autowired
    MessagingFactory messagingFactory;

    @Override
    public MessageProducer<LongMessage> getObject() throws Exception {
        return messagingFactory.createMessageProducer("prod_order_seq", LongMessage.class);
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
