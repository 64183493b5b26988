/*
 * Wraps a finished MatchMessage with an absolute due time so it can wait in a delay queue;
 * getDelay counts down to that time and compareTo orders entries by it, earliest first.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.message.MatchMessage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 已经处理完毕的MatchMessage，放入DelayQueue延时入库
 * 
 */
public class DelayedMatchMessage implements Delayed {

    final String symbol;
    final MatchMessage matchMessage;
    final long delayAt;

    public DelayedMatchMessage(String symbol, MatchMessage matchMessage, boolean delay) {
        this.symbol = symbol;
        this.matchMessage = matchMessage;
        // 延时消息3秒后入库，否则50毫秒后入库
        this.delayAt = System.currentTimeMillis() + (delay ? 3000 : 50);
    }

    @Override
    public int compareTo(Delayed o) {
        DelayedMatchMessage dmm = (DelayedMatchMessage) o;
        return Long.compare(delayAt, dmm.delayAt);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Positive until due, then zero or negative; with 30 ms left, asking for SECONDS truncates
        // to 0.
        return unit.convert(delayAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

}
