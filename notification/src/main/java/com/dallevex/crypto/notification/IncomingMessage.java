package com.dallevex.crypto.notification;

/**
 * A client's websocket message, e.g. {"action":"subscribe","symbol":"BTC_USDT"}.
 */
public class IncomingMessage {

    public String action;

    public String symbol;
}
