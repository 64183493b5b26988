/*
 * Shared persistent order fields, mapped into each subclass's table. Identity, sequencing, user,
 * symbol, type, price and amount are fixed at insert. Fill, fee, trigger, fee rates, status and
 * the sequence ids stay updatable. Subclasses supply the id through idAsString, which toString
 * prints with the other fields, and getFeeCurrency derives the charged currency from the symbol.
 */
package com.dallevex.crypto.store.model.base;

import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.store.AbstractEntityWithoutId;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public abstract class AbstractOrder extends AbstractEntityWithoutId {

    @Column(nullable = false)
    public long seqId;

    @Column(nullable = false)
    public long previousSeqId;

    @Column(nullable = false, updatable = false)
    public long refOrderId;

    @Column(nullable = false, updatable = false)
    public long refSeqId;

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(length = 32, nullable = false, updatable = false)
    public String source;

    @Column(length = 32, nullable = false, updatable = false)
    public String symbol;

    @Column(nullable = false, updatable = false)
    public int sequenceIndex;

    @Column(length = 32, nullable = false, updatable = false)
    public OrderType type;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal price;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal amount;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal filledAmount;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal fee;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal triggerOn;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal makerFeeRate;

    @Column(nullable = false, precision = 36, scale = 18)
    public BigDecimal takerFeeRate;

    /**
     * Fee is charged in the quote currency if true, otherwise in the base currency.
     */
    @Column(nullable = false, updatable = false)
    public boolean chargeQuote;

    /**
     * Packed feature value, turned into readable features by OrderFeature.toFeatures in toString.
     */
    @Column(nullable = false, updatable = false)
    public int features;

    @Column(nullable = false, length = 32)
    public OrderStatus status;

    @Transient
    public String getFeeCurrency() {
        // Splits the symbol on underscore. For "BTC_USDT", chargeQuote true gives "USDT" and false
        // gives "BTC". A symbol with no underscore has no second part, so reading ss[1] then
        // throws.
        String[] ss = symbol.split("_");
        return chargeQuote ? ss[1] : ss[0];
    }

    @Override
    public String toString() {
        // Objects.toString prints null fields as "null" instead of throwing, so an order with
        // unset fields can still be printed.
        return String.format(
                "{%s: id=%s, symbol=%s, seqId=%s, userId=%s, type=%s, features=%s, price=%s, triggerOn=%s, amount=%s, filledAmount=%s, fee=%s, status=%s}",
                getClass().getName(), idAsString(), this.symbol, this.seqId, this.userId, Objects.toString(this.type),
                OrderFeature.toFeatures(this.features), Objects.toString(this.price), Objects.toString(this.triggerOn),
                Objects.toString(this.amount), Objects.toString(this.filledAmount), Objects.toString(this.fee),
                Objects.toString(this.status));
    }

    /**
     * Each subclass renders its own id, because this superclass holds no id field.
     */
    protected abstract String idAsString();
}
