/*
 * Spring factory bean named prod_seq_match that asks the injected MessagingFactory for a producer
 * of MatchMessage values under that same name.
 */
package com.dallevex.crypto.match.message;

import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("prod_seq_match")
public class MatchMessageProducerFactoryBean implements FactoryBean<MessageProducer<MatchMessage>> {

    @Autowired
    MessagingFactory messagingFactory;

    @Override
    public MessageProducer<MatchMessage> getObject() throws Exception {
        return messagingFactory.createMessageProducer("prod_seq_match", MatchMessage.class);
    }

    @Override
    public Class<?> getObjectType() {
        // Only the raw MessageProducer type is reported, because generic parameters are erased at
        // runtime; the MatchMessage argument shows only in getObject.
        return MessageProducer.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}
