/*
 * Turns each day's mining results into report rows and reads those rows back. generateReport skips
 * a date that already has a report. Otherwise it inserts one row per userId and feeCurrency,
 * summing fee and mining amounts over that day's millisecond window. getMiningReports filters by
 * whichever of userId and date is given.
 */
package com.dallevex.crypto.extension.mining;

import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.extension.ExtMiningReport;
import com.dallevex.crypto.store.model.extension.ExtMiningResult;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@ConditionalOnProperty(name = "crypto.setting.mining.enabled", havingValue = "true")
public class MiningReportService extends AbstractDbService {

    @Value("${crypto.setting.mining.currency}")
    String miningCurrency;

    @Autowired
    ZoneId zoneId;

    public void generateReport(final LocalDate date) {
        final String reportDate = date.toString();
        // This check makes repeated calls for the same date do nothing, so the scheduler can
        // safely ask again.
        ExtMiningReport exist = db.from(ExtMiningReport.class).where("reportDate = ?", reportDate).orderBy("id").first();
        if (exist != null) {
            logger.info("[MiningReport] skip generate mining report for {}. already exist.", reportDate);
            return;
        }
        try (TimerMetric m = Metrics.measureTime("miningReport")) {
            // The window is start of day inclusive to start of next day exclusive, in zoneId epoch
            // millis. Taking the next day's start, not adding 86400000, keeps DST days of 23 or 25
            // hours correct.
            long startTimestamp = date.atStartOfDay(zoneId).toInstant().toEpochMilli();
            long endTimestamp = date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli();
            logger.info("[MiningReport] generate mining report for {}, start >= {} and end < {}.", reportDate,
                    startTimestamp, endTimestamp);
            // INSERT…SELECT does the summing in the database and stamps every row with the
            // configured miningCurrency. For example, fees of 1 and 2 in one currency for one user
            // become a single row with feeAmount 3. A day with no results inserts no rows.
            String sql = String.format(
                    "INSERT INTO %s (reportDate, userId, feeCurrency, feeAmount, miningCurrency, miningAmount) "
                            + "SELECT '%s', userId, feeCurrency, SUM(feeAmount) feeAmount, '%s', SUM(miningAmount) miningAmount FROM %s "
                            + "WHERE createdAt >= %s AND createdAt < %s GROUP BY userId, feeCurrency",
                    db.getTable(ExtMiningReport.class), reportDate, this.miningCurrency,
                    db.getTable(ExtMiningResult.class), startTimestamp, endTimestamp);
            db.getJdbcTemplate().execute(sql);
        }
    }

    public List<ExtMiningReport> getMiningReports(long userId, LocalDate reportDate) {
        // A userId of 0 means "no user filter".
        if (userId == 0 && reportDate == null) {
            throw new IllegalArgumentException("Need userId or reportDate");
        }
        if (userId == 0) {
            // Every row here shares the same reportDate, so userId alone sets the order.
            return db.from(ExtMiningReport.class).where("reportDate = ?", reportDate).orderBy("reportDate").desc()
                    .orderBy("userId").list();
        }
        if (reportDate == null) {
            // One user's reports come back newest date first.
            return db.from(ExtMiningReport.class).where("userId = ?", userId).orderBy("reportDate").desc()
                    .orderBy("userId").list();
        }
        return db.from(ExtMiningReport.class).where("reportDate = ? AND userId = ?", reportDate, userId)
                .orderBy("reportDate").desc().orderBy("userId").list();
    }
}
