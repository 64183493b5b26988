/*
 * Checks spot account consistency using SQL over the table that WarpDb maps to SpotAccount. Each
 * public method runs its query through a JdbcTemplate statement callback and logs every offending
 * row at error level. It logs a summary only when no row failed. The balance check expects each
 * currency's balances to sum to zero across all accounts, and the frozen check expects no frozen
 * account to be negative. Results are only logged and nothing is written.
 */
package com.dallevex.crypto.finance.audit;

import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.warpdb.WarpDb;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional("EX_RO_TRANSACTION_MANAGER")
public class SpotAuditService {

    final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("EX_WARP_DB")
    protected WarpDb exDb;

    @Autowired
    @Qualifier("EX_RO_JDBC_TEMPLATE")
    protected JdbcTemplate exJdbcTemplate;

    public void auditSpotAccountsBalance() {
        logger.info("[finance] start audit spot accounts...");
        // execute hands back the callback's Boolean, which is unboxed into isOk.
        boolean isOk = exJdbcTemplate.execute(new StatementCallback<Boolean>() {
            public Boolean doInStatement(Statement stmt) throws SQLException, DataAccessException {
                return checkBalance(stmt);
            }
        });
        // On failure nothing more is logged here, since checkBalance has already logged each bad
        // currency.
        if (isOk) {
            logger.info("[finance] audit spot accounts all ok.");
        }
    }

    public void auditSpotFrozenAccounts() {
        logger.info("[finance] start audit spot frozen accounts...");
        boolean isOk = exJdbcTemplate.execute(new StatementCallback<Boolean>() {
            public Boolean doInStatement(Statement stmt) throws SQLException, DataAccessException {
                return checkFrozen(stmt);
            }
        });
        if (isOk) {
            logger.info("[finance] audit frozen accounts all ok.");
        }
    }

    boolean checkBalance(Statement stmt) throws SQLException, DataAccessException {
        boolean ok = true;
        // try-with-resources closes the result set, while JdbcTemplate owns and closes the
        // statement.
        try (ResultSet rs = stmt.executeQuery(
                "SELECT currency, SUM(balance) result FROM " + exDb.getTable(SpotAccount.class) + " GROUP BY currency")) {
            while (rs.next()) {
                String currency = rs.getString("currency");
                BigDecimal amount = rs.getBigDecimal("result");
                // signum is used instead of equals, so both 0 and 0.00 count as balanced, whereas
                // equals would treat them as different because of scale. A sum of -5 for a
                // currency fails.
                if (amount.signum() == 0) {
                    logger.info("[finance] audit spot accounts ok: {}", currency);
                } else {
                    logger.error("[finance] audit spot accounts audit failed: {} balance = {}", currency, amount);
                    // The loop keeps going so that every unbalanced currency is logged, not just
                    // the first one.
                    ok = false;
                }
            }
        }
        return ok;
    }

    boolean checkFrozen(Statement stmt) throws SQLException, DataAccessException {
        boolean ok = true;
        // Only rows of the frozen account type are selected, and only those with a negative
        // balance; other account types are never examined here.
        try (ResultSet rs = stmt.executeQuery("SELECT * FROM " + exDb.getTable(SpotAccount.class) + " WHERE type='"
                + AccountType.SPOT_FROZEN.name() + "' AND balance < 0")) {
            while (rs.next()) {
                Long id = rs.getLong("id");
                Long userId = rs.getLong("userId");
                String currency = rs.getString("currency");
                BigDecimal balance = rs.getBigDecimal("balance");
                logger.error("[finance] audit spot frozen account failed: id={}, userId={}, currency={}, balance = {}", id, userId, currency,
                        balance);
                // Each negative frozen row is logged with its id, user and currency before the
                // result is marked failed.
                ok = false;
            }
        }
        return ok;
    }
}
