/*
 * Registers a singleton bean named prod_match_clearing, which is a producer of MatchMessage built
 * by the shared messaging factory under that same name. Spring calls getObject to create the
 * producer and, because isSingleton returns true, caches it for every injection.
 */
package com.dallevex.crypto.clearing;

import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("prod_match_clearing")
public class MatchMessageProducerFactoryBean implements FactoryBean<MessageProducer<MatchMessage>> {

	@Autowired
	MessagingFactory messagingFactory;

	@Override
	public MessageProducer<MatchMessage> getObject() throws Exception {
		return messagingFactory.createMessageProducer("prod_match_clearing", MatchMessage.class);
	}

	@Override
	public Class<?> getObjectType() {
		// This reports the raw MessageProducer class, so injection by type cannot tell this
		// producer apart from other producer beans and needs the bean name.
		return MessageProducer.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
