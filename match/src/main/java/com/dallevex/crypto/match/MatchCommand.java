/*
 * Pairs a command kind, matching an order or dumping a snapshot, with an order message.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.message.OrderMessage;

/**
 * 一条撮合服务命令
 * 
 */
public class MatchCommand {

    public enum Command {
        MATCH_ORDER, // 撮合订单命令
        DUMP_SNAPSHOT; // 存储快照命令
    }

    public final Command command;

    public final OrderMessage message;

    public MatchCommand(Command command, OrderMessage message) {
        this.command = command;
        this.message = message;
    }
}
