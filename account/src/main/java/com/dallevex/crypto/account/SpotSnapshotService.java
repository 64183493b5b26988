/*
 * Copies rows of the spot account table into new tables named from the currency, the current time
 * and sometimes the account type. Each method builds the table name with the current time in the
 * injected zone and runs CREATE TABLE ... SELECT against the table mapped for SpotAccount, using
 * JdbcTemplate. Each runs in a REPEATABLE_READ transaction and returns the new table's name to the
 * caller.
 */
package com.dallevex.crypto.account;

import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.symbol.Currency;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SpotSnapshotService extends AbstractDbService {

    /**
     * Second resolution, so two snapshots of the same currency (and type) taken within one second
     * get the same table name.
     */
    static final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss", Locale.US);
    /**
     * Used when a dump is aligned to the day, so one name per day, currency and type.
     */
    static final DateTimeFormatter TABLE_DATE = DateTimeFormatter.ofPattern("uuuu_MM_dd", Locale.US);
    /**
     * Minute resolution for dumps not aligned to the day.
     */
    static final DateTimeFormatter TABLE_DATETIME = DateTimeFormatter.ofPattern("uuuu_MM_dd_HH_mm", Locale.US);

    /**
     * Timestamps in table names are local times in this zone, not the server's default zone.
     */
    @Autowired
    ZoneId zoneId;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public String createSnapshot(Currency currency) {
        final String traceId = "SNAPSHOT";
        // The name is made from the currency name followed by the local time, formatted with
        // DT_FORMATTER.
        final String newTableName = "snapshot_" + currency.getName() + "_"
                + DT_FORMATTER.format(ZonedDateTime.now().withZoneSameInstant(zoneId).toLocalDateTime());
        final String originTableName = db.getTable(SpotAccount.class);
        // If no row has a negative id, this creates an empty table with the source's columns. The
        // rows are added by the following INSERT.
        final String sqlCreate = String.format("CREATE TABLE %s SELECT * FROM %s WHERE id < 0", newTableName,
                originTableName);
        final String sqlInsert = String.format("INSERT INTO %s SELECT * FROM %s WHERE currency = ?",
                newTableName, originTableName);
        logger.info("[{}] create snapshot for {}...", traceId, currency);
        logger.info("[{}] execute: {}", traceId, sqlCreate);
        jdbcTemplate.execute(sqlCreate);
        logger.info("[{}] execute: {}", traceId, sqlInsert);
        // The currency is a bound parameter, while the table names are formatted into the SQL
        // text.
        jdbcTemplate.update(sqlInsert, currency.getName());
        return newTableName;
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public String createSnapshot(Currency currency, AccountType accountType) {
        final String traceId = "SNAPSHOT";
        final String newTableName = "snapshot_" + currency.getName() + "_" + accountType.name() + "_"
                + DT_FORMATTER.format(ZonedDateTime.now().withZoneSameInstant(zoneId).toLocalDateTime());
        final String originTableName = db.getTable(SpotAccount.class);
        final String sqlCreate = String.format("CREATE TABLE %s SELECT * FROM %s WHERE id < 0", newTableName,
                originTableName);
        final String sqlInsert = String.format("INSERT INTO %s SELECT * FROM %s WHERE currency = ? AND type = ?",
                newTableName, originTableName);
        logger.info("[{}] create snapshot for {} {}...", traceId, currency, accountType);
        logger.info("[{}] execute: {}", traceId, sqlCreate);
        jdbcTemplate.execute(sqlCreate);
        logger.info("[{}] execute: {}", traceId, sqlInsert);
        // The currency and type names are bound in the order of the two placeholders.
        jdbcTemplate.update(sqlInsert, currency.getName(), accountType.name());
        return newTableName;
    }

    /**
     * Copies the accounts of one currency and type with a balance of at least minimum into a new
     * table and returns its name. The name has the snapshot_spot_accounts_ prefix, like the
     * snapshots of the manage API, so they can be deleted the same way.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public String dumpSpotAccounts(Currency currency, AccountType accountType, BigDecimal minimum,
            boolean alignToDateOnly) {
        // With alignToDateOnly true, the name ends in a uuuu_MM_dd date, so a second call on the
        // same day for the same currency and type reuses the name. With false, the name has minute
        // precision.
        String dt = (alignToDateOnly ? TABLE_DATE : TABLE_DATETIME)
                .format(ZonedDateTime.now().withZoneSameInstant(zoneId).toLocalDateTime());
        String tableName = "snapshot_spot_accounts_at_" + dt + "_" + currency.getName() + "_" + accountType.name();
        // One statement both creates and fills the table. The minimum is inclusive, so an account
        // whose balance equals it is copied.
        String sql = String.format("CREATE TABLE %s SELECT * FROM %s WHERE currency = ? AND type = ? AND balance >= ?",
                tableName, db.getTable(SpotAccount.class));
        logger.info("[DUMP] dump {} {} accounts to {}: {}", currency, accountType, tableName, sql);
        // The parameter order is currency, type, then minimum, matching the three placeholders.
        jdbcTemplate.update(sql, currency.getName(), accountType.name(), minimum);
        return tableName;
    }
}
