package com.dallevex.crypto.enums;

/**
 * User types.
 */
public enum UserType {

    /** Manager for the exchange. */
    MANAGER,

    /** User for the UI. */
    UI,

    /** Deposit/withdraw wallet user. */
    WALLET,

    /** Hold all assets. */
    ASSET,

    /** System lending. */
    DEBT,

    /** System fees on trade. */
    TRADE_FEE,

    /** System fees on withdraw. */
    WITHDRAW_FEE,

    /** System real cost on withdraw. */
    WITHDRAW_COST,

    /** User for mining. */
    MINING,

    /** Broker firms. */
    BROKER,

    /** Trade firms. */
    TRADER,

    /** Ordinary organization. */
    ORGANIZATION,

    /** Collects fees reported by the fee report. */
    FEE_COLLECTOR

}
