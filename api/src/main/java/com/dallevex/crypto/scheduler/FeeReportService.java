/*
 * Turns the current fees from FeeService into one FeeReport row per fee, moves each uncollected
 * amount from a trade-fee user to the fee collector, and writes dividend transfer requests from a
 * snapshot of locked balances. Each report carries two flags, collected and divided. Each step
 * claims its flag with a conditional UPDATE before acting, so only one caller handles a report per
 * step. The collector and trade-fee users are loaded once at startup and reused by every call.
 * Dividend requests are only inserted here; TransferRequestService later performs the transfers
 * they describe.
 */
package com.dallevex.crypto.scheduler;

import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.SpotSnapshotService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.bean.TransferAccountBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.extension.mining.MiningConfigurationProperties;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.FeeReport;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.TransferRequest;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generate report, collect and transfer bonus for daily fee:
 *
 * 1. generate daily fee report.
 *
 * 2. collect fees.
 *
 * 3. dump qualified locked users and create transfer requests.
 *
 */
@Component
@Transactional
public class FeeReportService extends AbstractDbService {

	/**
	 * When false, generateTransferRequests still marks a report divided but inserts no requests.
	 */
	@Value("${crypto.setting.divident.enabled:false}")
	boolean dividentEnabled;

	/**
	 * Minimum locked balance passed to the snapshot dump; it defaults to zero.
	 */
	@Value("${crypto.setting.divident.minimum:0}")
	BigDecimal minimumLocked;

	@Autowired
	ZoneId zoneId;

	@Autowired
	FeeService feeService;

	@Autowired
	UserService userService;

	@Autowired
	SpotAccountService accountService;

	@Autowired
	SpotSnapshotService snapshotService;

	@Autowired(required = false)
	MiningConfigurationProperties miningConfig;

	/**
	 * Receives collected fees and is the source of dividend payouts; set once in init.
	 */
	User feeCollectorUser;
	/**
	 * All TRADE_FEE users; collectFees draws each fee from whichever of them holds the most of
	 * that currency.
	 */
	User[] feeUsers;

	@PostConstruct
	public void init() {
		this.feeCollectorUser = userService.getUniqueUserByType(UserType.FEE_COLLECTOR);
		List<User> users = userService.getUsersByType(UserType.TRADE_FEE);
		// An empty list aborts creation of this bean, because collectFees needs at least one
		// source account.
		if (users.isEmpty()) {
			throw new IllegalArgumentException("Cannot find TRADE_FEE user.");
		}
		this.feeUsers = users.stream().toArray(User[]::new);
	}

	/**
	 * Generate report, NOT transactions.
	 */
	public List<FeeReport> generateReports(final LocalDate date) {
		final String reportDate = date.toString();
		// Callers treat a null result as the signal to skip collecting fees; nothing new is saved
		// for a date that already has a report.
		FeeReport exist = db.from(FeeReport.class).where("reportDate = ?", reportDate).orderBy("id").first();
		if (exist != null) {
			logger.info("[FeeReport] skip generate fee report for {}. already exist.", reportDate);
			return null;
		}
		try (TimerMetric metric = Metrics.measureTime("feeReport")) {
			// Day bounds in the configured zone, used only in the log line; the amounts come from
			// getCurrentFees, not from this range.
			long startTimestamp = date.atStartOfDay(zoneId).toInstant().toEpochMilli();
			long endTimestamp = date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli();
			logger.info("[FeeReport] generate fee report for {}, start >= {} and end < {}.", reportDate,
					startTimestamp, endTimestamp);
			List<FeeReport> reports = feeService.getCurrentFees().stream().map(fee -> {
				FeeReport report = new FeeReport();
				report.reportDate = reportDate;
				report.feeCurrency = fee.currency;
				report.feeAmount = fee.amount;
				// Zero or negative fees start out collected and divided, so the conditional
				// updates in collectFees and generateTransferRequests never match them.
				report.collected = fee.amount.signum() <= 0;
				report.divided = fee.amount.signum() <= 0;
				return report;
			}).collect(Collectors.toList());
			db.save(reports);
			return reports;
		}
	}

	public void collectFees() {
		List<FeeReport> reports = db.from(FeeReport.class).where("collected = ?", false).orderBy("reportDate")
				.orderBy("id").list();
		// The placeholder count matches the fee users, e.g. three users give "?, ?, ?", and the
		// ids array is bound to them in the same order.
		Object[] feeUserIds = Arrays.stream(this.feeUsers).map(u -> u.id).toArray();
		String placeholders = String
				.join(", ", Arrays.stream(feeUserIds).map(any -> "?").toArray(String[]::new));
		for (FeeReport report : reports) {
			String sqlGetRichest = String.format(
					"SELECT * FROM %s a WHERE userId IN (%s) AND currency = '%s' AND type = '%s' ORDER BY balance DESC LIMIT 1",
					db.getTable(SpotAccount.class), placeholders, report.feeCurrency,
					AccountType.SPOT_AVAILABLE);
			// The single highest SPOT_AVAILABLE balance in this currency among the fee users; the
			// whole report amount is taken from that one account.
			SpotAccount richest = db.list(SpotAccount.class, sqlGetRichest, feeUserIds).get(0);
			String sqlUpdateFeeReport = String.format("UPDATE %s SET collected = ? WHERE id = ? AND collected = ?",
					db.getTable(FeeReport.class));
			// Only the caller whose UPDATE changes collected from false to true sees a count of 1,
			// so a repeated or concurrent run does not transfer the same report twice.
			if (1 == db.updateSql(sqlUpdateFeeReport, true, report.id, false)) {
				// transfer from richest to collector:
				logger.info(
						"[CollectFee] collect {} {} from fee user {} to collector user {}/{}...",
						report.feeCurrency, report.feeAmount,
						richest.userId, feeCollectorUser.type, feeCollectorUser.id);
				TransferAccountBean bean = new TransferAccountBean();
				bean.flowType = FlowType.ASSET_DIVIDEND;
				bean.transferType = TransferType.AVAILABLE_TO_AVAILABLE;
				bean.currency = report.feeCurrency;
				bean.amount = report.feeAmount;
				bean.fromUserId = richest.userId;
				bean.fromAccountId = richest.id;
				bean.toUserId = feeCollectorUser.id;
				// The collector's account is looked up for each report, because reports differ by
				// fee currency.
				bean.toAccountId = accountService.getSpotAccountId(feeCollectorUser.id, report.feeCurrency,
						AccountType.SPOT_AVAILABLE);
				bean.description = "Collect fee to bonus user";
				accountService.transferBetweenAccounts("CollectFee", bean);
			}
		}
	}

	public String generateSnapshot() {
		// Dumps SPOT_LOCKED accounts in the mining currency and applies minimumLocked; the
		// returned string comes straight from the snapshot service.
		Currency currency = Currency.valueOf(miningConfig.getCurrency());
		return snapshotService.dumpSpotAccounts(currency, AccountType.SPOT_LOCKED, minimumLocked, true);
	}

	public void generateTransferRequests(FeeReport report, String snapshotTable) {
		String sqlUpdateFeeReport = String.format("UPDATE %s SET divided = ? WHERE id = ? AND divided = ?",
				db.getTable(FeeReport.class));
		// The divided flag is claimed before the enabled and sum checks, so a report that returns
		// early below stays marked divided.
		if (1 == db.updateSql(sqlUpdateFeeReport, true, report.id, false)) {
			if (!dividentEnabled) {
				logger.info("[FeeReport] skip generate transfer requests for divident is not enabled.");
				return;
			}
			// find total locked:
			Optional<Number> opt = db.queryForNumber(String.format("SELECT SUM(balance) FROM %s", snapshotTable));
			// An absent sum leaves nothing to divide by, so no requests are written.
			if (!opt.isPresent()) {
				logger.warn("[FeeReport] Ooops there is no user who has enough locked {}.",
						miningConfig.getCurrency());
				return;
			}
			double totalLocked = opt.get().doubleValue();
			generateDividentTransferRequests(report, snapshotTable, totalLocked,
					String.format("platform fee divident at %s", report.reportDate.toString()));
		}
	}

	private void generateDividentTransferRequests(FeeReport report, String snapshotTable, double totalLocked,
			String description) {
		SpotAccount fromCollectorAccount = accountService.getSpotAccount(feeCollectorUser.id,
				report.feeCurrency,
				AccountType.SPOT_AVAILABLE);
		long ts = System.currentTimeMillis();
		// Fee per unit of locked balance, rounded down to 18 decimals: a fee of 10 over 4000
		// locked gives 0.0025, so a holder with 400 locked is owed 1.
		BigDecimal perShareAmount = report.feeAmount.divide(BigDecimal.valueOf(totalLocked), 18, RoundingMode.DOWN);
		logger.info("[FeeReport] prepare divide fee of {} {}: {} of each share.", report.feeCurrency,
				report.feeAmount, perShareAmount);
		// One INSERT ... SELECT writes a pending request (done = 0) for every snapshot row. Each
		// request pays that row's balance times the per-share amount from the collector's account
		// to the row's userId and id, with the same createdAt on all of them.
		String sql = String.format(
				"INSERT INTO %s (flowType, refType, refId, fromUserId, fromAccountId, toUserId, toAccountId, currency, amount, done, description, createdAt) "
						+ "SELECT '%s', 'FeeReport', %s, %s, %s, userId, id, '%s', balance * %s, 0, '%s', %s FROM %s",
				db.getTable(TransferRequest.class), FlowType.ASSET_DIVIDEND.name(), report.id,
				fromCollectorAccount.userId, fromCollectorAccount.id, report.feeCurrency,
				perShareAmount.toPlainString(), description, ts, snapshotTable);
		db.getJdbcTemplate().execute(sql);
	}
}
