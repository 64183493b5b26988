package com.dallevex.crypto.match.snapshot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;

/**
 * Snapshot of match engine data. Include:
 *
 * <ul>
 * <li>Version of snapshot data;</li>
 * <li>Sequence ID of last sent message;</li>
 * <li>All items of each order book;</li>
 * <li>All items of each stop queue;</li>
 * <li>Last market price.</li>
 * </ul>
 *
 */
public class MatchSnapshot {

    /**
     * Symbol of the snapshot.
     */
    public String symbol;

    /**
     * Version of snapshot data.
     */
    public int version;

    /**
     * Sequence ID of last sent message.
     */
    public long sequenceId;

    /**
     * Snapshot of buy order book.
     */
    public OrderBookSnapshot buyBook;

    /**
     * Snapshot of sell order book.
     */
    public OrderBookSnapshot sellBook;

    /**
     * Snapshot of buy stop queue.
     */
    public StopOrderBookSnapshot stopBuyBook;

    /**
     * Snapshot of sell stop queue.
     */
    public StopOrderBookSnapshot stopSellBook;

    /**
     * Last market price.
     */
    public BigDecimal marketPrice;

    /**
     * Hash of entire status.
     */
    @JsonSerialize(using = ByteArraySerializer.class)
    @JsonDeserialize(using = ByteArrayDeserializer.class)
    public byte[] hashStatus;

    /**
     * Needed by JSON deserialization in MatchSnapshotService.load, which creates the instance and
     * then fills the public fields.
     */
    public MatchSnapshot() {
    }

    /**
     * Constructor.
     * 
     * @param version Snapshot version.
     * @param symbol Symbol of the snapshot.
     * @param sequenceId Sequence ID of last sent message.
     * @param buyBook Snapshot of buy order book.
     * @param sellBook Snapshot of sell order book.
     * @param stopBuyBook Snapshot of buy stop queue.
     * @param stopSellBook Snapshot of sell stop queue.
     * @param marketPrice Last market price.
     * @param hashStatus Hash of entire status.
     */
    public MatchSnapshot(int version, String symbol, long sequenceId, OrderBookSnapshot buyBook,
            OrderBookSnapshot sellBook, StopOrderBookSnapshot stopBuyBook, StopOrderBookSnapshot stopSellBook,
            BigDecimal marketPrice, byte[] hashStatus) {
        // All arguments are stored by reference, not copied. Later changes to the books or the
        // hash array show up in this snapshot, even while a background dump is still writing it.
        this.symbol = symbol;
        this.version = version;
        this.sequenceId = sequenceId;
        this.buyBook = buyBook;
        this.sellBook = sellBook;
        this.stopBuyBook = stopBuyBook;
        this.stopSellBook = stopSellBook;
        this.marketPrice = marketPrice;
        this.hashStatus = hashStatus;
    }

}
