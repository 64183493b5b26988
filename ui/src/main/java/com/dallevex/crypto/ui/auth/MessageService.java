/*
 * Returns a user's site messages newest first, at most 100 per call.
 */
package com.dallevex.crypto.ui.auth;

import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.model.SiteMessage;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class MessageService extends AbstractDbService {

    public List<SiteMessage> getSiteMessages(long userId, int offset) {
        int max = 100;
        List<SiteMessage> list = null;
        // The offset is an id cursor: 0 starts from the newest message, and any other value
        // returns only ids below it, e.g. passing 501, the last id seen, gives the next page of
        // older messages.
        if (offset == 0) {
            list = db.from(SiteMessage.class).where("userId = ?", userId).orderBy("id").desc().limit(max).list();
        } else {
            list = db.from(SiteMessage.class).where("userId = ? AND id < ?", userId, offset).orderBy("id").desc().limit(max).list();
        }
        return list;
    }

}
