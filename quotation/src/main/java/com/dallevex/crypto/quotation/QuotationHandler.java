/*
 * Saves trades and bars to the database, skipping any already stored. The class-level
 * @Transactional gives each call one transaction. Each method removes already stored records from
 * the caller's list in place, with one lookup query per element, and then saves what remains in a
 * single call.
 */
package com.dallevex.crypto.quotation;

import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.Bar;
import com.dallevex.crypto.store.model.Tick;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class QuotationHandler extends AbstractDbService {

    public void createTicks(String traceId, List<Tick> ticks) {
        int originSize = ticks.size();
        // filter out exist tick:
        Iterator<Tick> it = ticks.iterator();
        while (it.hasNext()) {
            Tick tick = it.next();
            Tick existTick = db.select("id").from(Tick.class) // SELECT
                    .where("createdAt = ? AND takerOrderId = ? AND makerOrderId = ?", // WHERE
                            tick.createdAt, tick.takerOrderId, tick.makerOrderId)
                    .first(); // FIRST
            if (existTick != null) {
                it.remove();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] save {} / actual {} bar.", traceId, originSize, ticks.size());
        }
        db.save(ticks.stream().toArray(Tick[]::new));
    }

    public void createBars(String traceId, List<Bar> bars) {
        int originSize = bars.size();
        // filter out exist bar:
        Iterator<Bar> it = bars.iterator();
        while (it.hasNext()) {
            Bar bar = it.next();
            Bar existBar = db.select("id").from(Bar.class) // SELECT
                    .where("startTime = ? AND type = ? AND symbol = ?", // WHERE
                            bar.startTime, bar.type, bar.symbol)
                    .first(); // FIRST
            if (existBar != null) {
                it.remove();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] save {} / actual {} bar.", traceId, originSize, bars.size());
        }
        db.save(bars.stream().toArray(Bar[]::new));
    }
}
