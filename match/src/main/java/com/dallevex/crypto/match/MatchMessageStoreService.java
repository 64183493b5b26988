/*
 * Stores each match result once, as a JSON row keyed by its orderId. When a row for that orderId
 * already exists, it only compares the stored hashStatus with the incoming one and logs any
 * mismatch. Each call runs in its own transaction because the class is marked transactional.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.message.MatchMessage;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.MatchMessageStore;
import com.dallevex.crypto.util.JsonUtil;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

// 将MatchMessage持久化到数据库:
@Component
@Transactional
public class MatchMessageStoreService extends AbstractDbService {

    /**
     * 持久化MatchMessage到数据库。如果该orderId对应的记录已存在，则只校验hashStatus是否一致。
     */
    public void saveMatchMessage(String symbol, MatchMessage message) {
        // 首先根据orderId检查是否存在该MatchMessage:
        MatchMessageStore exist = db.select("id", "hashStatus").from(MatchMessageStore.class)
                .where("orderId = ?", message.orderId).first();
        // A row for this orderId means the result was already persisted. Nothing is written again,
        // so the first stored copy stays as it is.
        if (exist != null) {
            // 已经存在，验证状态是否相同。验证失败后只打印错误，不抛异常:
            if (!message.hashStatus.equals(exist.hashStatus)) {
                logger.error(
                        "[MATCH] inconsistent match status: master hash = {} but slave hash = {} for symbol = {}, orderId = {}.",
                        exist.hashStatus, message.hashStatus, symbol, message.orderId);
            }
        } else {
            // 把MatchMessage持久化到数据库:
            MatchMessageStore mms = new MatchMessageStore();
            mms.symbol = symbol;
            mms.orderId = message.orderId;
            mms.hashStatus = message.hashStatus;
            // The full message is kept as JSON next to hashStatus. hashStatus is the only field
            // the duplicate check reads back.
            mms.message = JsonUtil.writeJson(message);
            db.save(mms);
        }
    }
}
