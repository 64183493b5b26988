/*
 * Runs two jobs every minute, each after an initial one-minute delay: one carries out pending
 * transfer requests, the other creates yesterday's fee report and then collects fees. Both jobs
 * pass the same lock name, SCHEDULER_LOCK, to executeWithLock. The report job catches and logs
 * every exception, so a failed run only leaves a log entry.
 */
package com.dallevex.crypto.scheduler;

import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.redis.RedisService;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.FeeReport;
import com.dallevex.crypto.util.DateTimeUtil;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class FeeReportScheduler extends AbstractDbService {

	static final String SCHEDULER_LOCK = "feeReportLock";

	@Autowired
	RedisService redisService;

	@Autowired
	UserService userService;

	@Autowired
	SpotAccountService accountService;

	@Autowired
	FeeReportService feeReportService;

	@Autowired
	TransferRequestService transferRequestService;

	@Scheduled(initialDelay = 1 * 60 * 1000, fixedDelay = 60000)
	public void transferJob() {
		redisService.executeWithLock(SCHEDULER_LOCK, 600, () -> {
			transferRequestService.processTransferRequests("TransferRequestJob");
		});
	}

	/**
	 * Generate fee report and collect fees:
	 *
	 * run every 1 minute, at first after 1 minute:
	 *
	 */
	@Scheduled(initialDelay = 1 * 60 * 1000, fixedDelay = 60000)
	public void reportJob() {
		redisService.executeWithLock(SCHEDULER_LOCK, 600, () -> {
			try {
				doGenerateReports();
			} catch (Exception e) {
				logger.error("Error when process fee report: " + e.getMessage(), e);
			}
		});
	}

	void doGenerateReports() {
		final LocalDate today = DateTimeUtil.getLocalDate();
		// The report always covers the calendar day before DateTimeUtil's current date, so each
		// run targets one day until the date changes.
		final LocalDate reportDate = today.minusDays(1);
		// check if exist:
		FeeReport existReport = db.from(FeeReport.class).where("reportDate = ?", reportDate.toString()).first();
		// Once that day's report exists, every later run that day stops here without touching
		// fees.
		if (existReport != null) {
			logger.info("[FeeReport] skip generate fee report because report {} exist.", reportDate);
			return;
		}
		logger.info("[FeeReport] set start process date: {}", reportDate);
		// generateReports returns null when the date already has a report, so fees are collected
		// only on the run that saved it. collectFees then handles every uncollected report, not
		// just this date's.
		List<FeeReport> reports = feeReportService.generateReports(reportDate);
		// report generated:
		if (reports != null) {
			// collect fees:
			feeReportService.collectFees();
		}
		logger.info("[FeeReport] end process.");
	}
}
