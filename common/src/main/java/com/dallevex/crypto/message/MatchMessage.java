/*
 * Carries one result from the matching engine: either a match listing each taker/maker fill, or
 * the outcome of a cancel request. The constructor fills the common header fields. Fills are then
 * added one at a time through addMatchRecord, which creates the list lazily, while cancel results
 * fill the cancelled* fields instead. The type field decides which of these parts toString prints.
 */
package com.dallevex.crypto.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.enums.MatchResultType;
import com.dallevex.crypto.enums.OrderStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Match engine return cancel-order-result or match-result.
 */
public class MatchMessage extends AbstractMessage {

    /**
     * Decides which fields matter: CANCELLED and CANCEL_FAILED use the cancelled* fields, and
     * every other type is printed as a match with taker status and records.
     */
    public MatchResultType type;

    public long orderId;
    public String symbol;

    public String hashStatus = "";

    public long createdAt;

    public OrderStatus takerStatus;

    // unfreeze taker's pending:
    public BigDecimal takerUnfreezePrice;
    public BigDecimal takerUnfreezeAmount;

    public MatchMessage() {
    }

    public MatchMessage(String traceId, MatchResultType type, long orderId, String symbol, long createdAt) {
        this.traceId = traceId;
        this.type = type;
        this.orderId = orderId;
        this.symbol = symbol;
        this.createdAt = createdAt;
    }

    /**
     * One fill between the incoming taker order and one resting maker order, at matchPrice for
     * matchAmount.
     */
    public static class MatchedRecord {

        public long takerOrderId;
        public long makerOrderId;
        public BigDecimal matchPrice;
        public BigDecimal matchAmount;
        public OrderStatus makerStatus;

        public MatchedRecord() {
        }

        public MatchedRecord(long takerOrderId, long makerOrderId, BigDecimal matchPrice, BigDecimal matchAmount,
                OrderStatus makerStatus) {
            this.takerOrderId = takerOrderId;
            this.makerOrderId = makerOrderId;
            this.matchPrice = matchPrice;
            this.matchAmount = matchAmount;
            this.makerStatus = makerStatus;
        }


        /**
         * Prints both ids, the price rounded to two decimals, the amount to four, and the maker
         * status in lower case; for example, price 12.5 and amount 0.3 print as 12.50 and 0.3000.
         */
        public String toString() {
            return String.format("%s %s %.2f %.4f %s", this.takerOrderId, this.makerOrderId,
                    this.matchPrice, this.matchAmount, this.makerStatus.name().toLowerCase());
        }
    }

    /**
     * Stays null until the first record is added or a list is set; hasMatchRecord and isEmpty test
     * for null, not for an empty list.
     */
    private List<MatchedRecord> matchRecords = null;

    // only set for cancel results:
    public long cancelledOrderId;
    public BigDecimal cancelledOrderPrice;
    public BigDecimal cancelledOrderAmount;

    /**
     * Shortcut for a MATCHED result; records are added afterwards.
     */
    public static MatchMessage buildMatchedMessage(String traceId, long orderId, String symbol, long createdAt) {
        return new MatchMessage(traceId, MatchResultType.MATCHED, orderId, symbol, createdAt);
    }

    public boolean hasMatchRecord() {
        return matchRecords != null;
    }

    public List<MatchedRecord> getMatchedRecords() {
        return matchRecords;
    }

    public void setMatchedRecords(List<MatchedRecord> matchRecords) {
        this.matchRecords = matchRecords;
    }

    /**
     * Creates the list on first use, so a message with no fills keeps a null list.
     */
    public void addMatchRecord(MatchedRecord matchRecord) {
        if (matchRecords == null) {
            matchRecords = new ArrayList<>();
        }
        matchRecords.add(matchRecord);
    }

    public int size() {
        return matchRecords == null ? 0 : matchRecords.size();
    }

    /**
     * Kept out of JSON so it isn't written as an extra property. It is true only for a null list,
     * so after setting an empty list isEmpty is false while size returns 0.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return matchRecords == null;
    }

    public String toString() {
        // For cancel results, orderId is the order that asked for the cancel and cancelledOrderId
        // is the order that was cancelled.
        if (type == MatchResultType.CANCELLED) {
            return String.format("cancelled ok: %s (by order %s), price=%s, amount=%s", this.cancelledOrderId,
                    this.orderId, this.cancelledOrderPrice, this.cancelledOrderAmount);
        }
        if (type == MatchResultType.CANCEL_FAILED) {
            return String.format("cancelled failed: %s (by order %s)", this.cancelledOrderId,
                    this.orderId);
        }
        StringBuilder sb = new StringBuilder(128).append(getClass().getSimpleName()).append(": taker status=")
                .append(this.takerStatus);
        if (this.takerUnfreezePrice != null) {
            sb.append(", takerCancelledPrice=").append(this.takerUnfreezePrice);
        }
        if (this.takerUnfreezeAmount != null) {
            sb.append(", takerCancelledAmount=").append(this.takerUnfreezeAmount);
        }
        // The record count falls back to 0 when the list is null; each record then prints on its
        // own line between two rule lines.
        sb.append(", records=").append(hasMatchRecord() ? matchRecords.size() : 0)
                .append("\n----------------------------------------------------------------------\n");
        if (hasMatchRecord()) {
            for (MatchedRecord record : getMatchedRecords()) {
                sb.append(record).append("\n");
            }
        }
        return sb.append("----------------------------------------------------------------------").toString();
    }
}
