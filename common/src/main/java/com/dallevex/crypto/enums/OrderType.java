/*
 * Limit, market and cancel actions, each split into buy and sell.
 */
package com.dallevex.crypto.enums;

public enum OrderType {

   BUY_LIMIT,

   SELL_LIMIT,

   BUY_MARKET,

   SELL_MARKET,

   CANCEL_BUY,

   CANCEL_SELL;
}
