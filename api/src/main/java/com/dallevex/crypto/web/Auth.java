/*
 * Immutable per-request identity stored in AuthContext: user, API request id, trade and withdraw
 * permissions and source. The trace id is made from the user id at construction, so user must not
 * be null.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.Source;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.util.RandomUtil;

public class Auth {

    public final String traceId;
    public final User user;
    public final String apiUniqueId;
    public final boolean canTrade;
    public final boolean canWithdraw;
    public final Source source;

    public Auth(User user, String apiUniqueId, boolean canTrade, boolean canWithdraw, Source source) {
        this.traceId = RandomUtil.createTraceId(user.id);
        this.user = user;
        this.apiUniqueId = apiUniqueId;
        this.canTrade = canTrade;
        this.canWithdraw = canWithdraw;
        this.source = source;
    }
}
