/*
 * Every minute, works out the first day that still lacks a mining report and asks
 * MiningReportService to build one report per day, up to but not including today, so only finished
 * days are reported. The start day is the day after the newest stored report. If there is no
 * report yet, it is the day of the earliest mining result, or today if there are no results at
 * all.
 */
package com.dallevex.crypto.extension.mining;

import com.dallevex.crypto.redis.RedisService;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.extension.ExtMiningReport;
import com.dallevex.crypto.store.model.extension.ExtMiningResult;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.setting.mining.enabled", havingValue = "true")
public class MiningReportScheduler extends AbstractDbService {

    @Autowired
    ZoneId zoneId;

    @Autowired
    RedisService redisService;

    @Autowired
    MiningReportService miningReportService;

    // try run every 60 seconds:
    @Scheduled(initialDelay = 60_000, fixedDelay = 60_000)
    public void reportJob() {
        // doReportJob is only reached through redisService.executeWithLock, under the fixed key
        // "dailyMiningReportLock" with 1800 as its second argument.
        redisService.executeWithLock("dailyMiningReportLock", 1800, () -> {
            doReportJob();
        });
    }

    void doReportJob() {
        // Dates are taken in the injected zone, so "today" uses the same day boundaries that
        // generateReport uses for its timestamp window.
        LocalDateTime now = ZonedDateTime.now(zoneId).toLocalDateTime();
        LocalDate today = now.toLocalDate();
        final LocalDate startFromDate;
        ExtMiningReport report = db.from(ExtMiningReport.class).orderBy("reportDate").desc().first();
        if (report == null) {
            // find first date with mining result:
            ExtMiningResult result = db.from(ExtMiningResult.class).orderBy("createdAt").first();
            // With no mining results the start is today, so the loop below does nothing.
            startFromDate = result == null ? today : Instant.ofEpochMilli(result.createdAt).atZone(zoneId).toLocalDate();
        } else {
            // report exists and start from next day:
            startFromDate = LocalDate.parse(report.reportDate).plusDays(1);
        }
        logger.info("[MiningReport] start process mining report from {}...", startFromDate);
        LocalDate date = startFromDate;
        // isBefore leaves out today. If the newest report is for yesterday, the start is today and
        // nothing runs. If it is three days back, two days are generated.
        while (date.isBefore(today)) {
            miningReportService.generateReport(date);
            date = date.plusDays(1);
        }
        logger.info("[MiningReport] end process.");
    }
}
