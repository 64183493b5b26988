/*
 * Spring FactoryBean named "prod_order_seq" that asks MessagingFactory for a LongMessage producer
 * under the same name. Because isSingleton returns true, the producer is built once and shared by
 * everyone injecting that name.
 */
package com.dallevex.crypto.order;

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
		// Spring calls this to build the producer; the bean name doubles as the producer's name.
		return messagingFactory.createMessageProducer("prod_order_seq", LongMessage.class);
	}

	@Override
	public Class<?> getObjectType() {
		return MessageProducer.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
