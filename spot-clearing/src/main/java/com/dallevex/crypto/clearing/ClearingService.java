/*
 * Clears matched orders: on startup it replays clearing records still stored as not done, in id
 * order, then starts a concurrent consumer on the match-to-clearing queue with this object as
 * listener. Each match message goes by type to the match handler, which may return clearing
 * records. Each record then goes to the record handler, and every order id it reports as done
 * becomes a delayed post-order message. Duplicate-key failures are logged and dropped, other
 * failures re-queue the message, and shutdown closes the consumer.
 */
package com.dallevex.crypto.clearing;

import com.dallevex.crypto.message.LongMessage;
import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.messaging.MessageConsumer;
import com.dallevex.crypto.messaging.MessageListener;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.messaging.MessagingFactory;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.ClearingRecord;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Component
public class ClearingService extends AbstractDbService implements MessageListener<MatchMessage> {

	// 清算该数量的撮合:
	@Value("${crypto.clearing.pool-size:20}")
	int clearingPoolSize = 20;

	@Autowired
	MessagingFactory messagingFactory;

	@Autowired
	ClearingMatchHandler clearingHandler;

	@Autowired
	ClearingRecordHandler clearingRecordHandler;

	@Autowired
	@Qualifier("prod_post_order")
	MessageProducer<LongMessage> postOrderMessageProducer;

	@Autowired
	@Qualifier("prod_match_clearing")
	MessageProducer<MatchMessage> matchMessageProducer;

	/**
	 * Built in init and cleared in shutdown; null means no consumer is running.
	 */
	MessageConsumer matchMessageConsumer = null;

	@PostConstruct
	public void init() throws Exception {
		// 重新处理所有未完成的清算消息:
		List<ClearingRecord> unprocessed = db.from(ClearingRecord.class).where("done = ?", false).orderBy("id").list();
		// Replay runs before the consumer is built, so stored unfinished records are handled
		// before any new match message arrives.
		processClearingRecord("RESTART_CLEARING_RECORD", unprocessed.toArray(new ClearingRecord[unprocessed.size()]));
		// 启动清算消息线程池:
		this.matchMessageConsumer = this.messagingFactory
				.createMessageConsumerBuilder("q_match_to_clearing", MatchMessage.class)
				.withMessageListener(this)
				.withSharedGroupName("Clearing")
				.withConsumeConcurrent(clearingPoolSize)
				.build();
	}

	@PreDestroy
	public void shutdown() {
		if (this.matchMessageConsumer != null) {
			this.matchMessageConsumer.close();
			this.matchMessageConsumer = null;
		}
	}

	@Override
	public void onMessage(MatchMessage theMsg) {
		logger.info("try clear matched message: {}...", theMsg.orderId);
		// 不允许抛出异常
		try {
			processMatchMessage(theMsg);
		} catch (DuplicateKeyException e) {
			// 捕获指定的Exception并忽略
			logger.info("[{}] ignore duplicate key when process MatchMessage: {}", theMsg.traceId, theMsg.orderId);
		} catch (Exception e) {
			logger.warn("[" + theMsg.traceId + "] error process match message. will try later.", e);
			// The failed message is resent to its own queue with a delay; this method sets no
			// retry limit.
			matchMessageProducer.sendDelayedMessage("q_match_to_clearing", theMsg);
		}
	}

	void processMatchMessage(MatchMessage msg) {
		logger.info("[{}] process match message:\n{}", msg.traceId, msg);
		switch (msg.type) {
		case MATCHED:
			// A null result means there is nothing to clear, so no post-order message is sent.
			ClearingRecord[] records = this.clearingHandler.processMatched(msg);
			if (records != null) {
				processClearingRecord(msg.traceId, records);
			}
			break;
		case CANCELLED:
			ClearingRecord record = this.clearingHandler.processCancelledOK(msg);
			if (record != null) {
				processClearingRecord(msg.traceId, record);
			}
			break;
		case CANCEL_FAILED:
			this.clearingHandler.processCancelledFailed(msg);
			break;
		default:
			logger.error("Invalid MatchMessage type: " + msg.type);
			break;
		}
	}

	/**
	 * With no records passed the loop does nothing; order id 42 reported done yields a message
	 * keyed "ORDER_42" carrying 42.
	 */
	void processClearingRecord(final String traceId, ClearingRecord... clearingRecords) {
		for (ClearingRecord record : clearingRecords) {
			logger.info("[{}] process clearing record: {}", traceId, record);
			final List<Long> doneOrderIds = this.clearingRecordHandler.processClearingRecord(traceId, record);
			if (!doneOrderIds.isEmpty()) {
				for (final Long orderId : doneOrderIds) {
					this.postOrderMessageProducer.sendDelayedMessage("q_post_order",
							new LongMessage("ORDER_" + orderId, orderId));
				}
			}
		}
	}
}
