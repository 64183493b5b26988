/*
 * Categories of balance movement, grouped under trade, withdraw, transfer and asset prefixes, plus
 * adjustment and mining reward.
 */
package com.dallevex.crypto.enums;

public enum FlowType {

    TRADE_FREEZE,

    TRADE_UNFREEZE,

    TRADE_CLEAR,

    TRADE_FEE,

    WITHDRAW_FEE,

    WITHDRAW_COST,

    WITHDRAW_FREEZE,

    WITHDRAW_UNFREEZE,

    TRANSFER_BETWEEN,

    TRANSFER_DEPOSIT,

    TRANSFER_UNDEPOSIT,

    TRANSFER_WITHDRAW,

    TRANSFER_REFUND,

    ASSET_INCREASE,

    ASSET_DECREASE,

    ASSET_REWARD,

    ADJUST,

    MINING_REWARD,

    ASSET_DIVIDEND
}
