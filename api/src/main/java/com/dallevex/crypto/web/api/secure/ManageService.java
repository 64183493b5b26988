/*
 * Carries out administrative operations for a single manager user: checking and recording one-time
 * request ids, copying the spot account table into timestamped snapshot tables and dropping them,
 * freezing, unfreezing and transferring trader balances, and passing fee-rate changes to
 * FeeService. The manager is looked up once in init after injection, and every replay check or
 * registration here uses that manager's id. The balance-changing methods follow one order: resolve
 * the currency and users, register the unique id with UnreplayService, then call
 * SpotAccountService.
 */
package com.dallevex.crypto.web.api.secure;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.bean.LevelFeeRateBean;
import com.dallevex.crypto.bean.SymbolFeeRateBean;
import com.dallevex.crypto.bean.TransferUserBean;
import com.dallevex.crypto.bean.UserFeeRateBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.EntitySupport;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.web.AuthContext;
import com.dallevex.crypto.web.service.UnreplayService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ManageService extends AbstractDbService {

    /**
     * Null until init runs; any method that reads manager.id depends on that.
     */
    User manager = null;

    @Autowired
    ZoneId zoneId;

    @Autowired
    UnreplayService unreplayService;

    @Autowired
    UserService userService;

    @Autowired
    SpotAccountService accountService;

    @Autowired
    FeeService feeService;

    @PostConstruct
    public void init() {
        this.manager = this.userService.getUniqueUserByType(UserType.MANAGER);
    }

    /**
     * Reports whether uniqueId is already recorded under the manager's id, wrapped as a single
     * "result" entry.
     */
    public Map<String, Boolean> unreplayExist(String uniqueId) {
        boolean exist = this.unreplayService.exist(this.manager.id, uniqueId);
        return MapUtil.of("result", exist);
    }

    /**
     * Both formatters join year, month, day (and hour and minute) with underscores so the text can
     * sit inside a table name.
     */
    DateTimeFormatter TABLE_DATE = DateTimeFormatter.ofPattern("uuuu_MM_dd", Locale.US);
    DateTimeFormatter TABLE_DATETIME = DateTimeFormatter.ofPattern("uuuu_MM_dd_HH_mm", Locale.US);
    static final String SNAPSHOT_PREFIX = "snapshot_spot_accounts_";
    /**
     * Accepts the snapshot prefix followed only by letters, digits and underscores, which is the
     * shape dumpSpotAccounts produces, for example snapshot_spot_accounts_at_<date>_ALL.
     */
    static final Pattern SNAPSHOT_NAME_PATTERN = Pattern.compile("^snapshot\\_spot\\_accounts\\_[A-Za-z0-9\\_]+$");

    public String dumpSpotAccounts(String currency, boolean alignToDateOnly) {
        // An empty currency means all currencies; otherwise the name must resolve through
        // Currency.valueOf before it is placed in the table name and WHERE clause.
        if (!currency.isEmpty()) {
            // validate currency:
            Currency.valueOf(currency);
        }
        // The current instant is shifted to the injected zone, so the name shows that zone's
        // wall-clock time.
        LocalDateTime ldt = ZonedDateTime.now().withZoneSameInstant(this.zoneId).toLocalDateTime();
        // With date-only alignment, two dumps on the same day build the same name, and CREATE
        // TABLE on an existing name fails in the database; the minute format narrows this to one
        // minute.
        String dt = (alignToDateOnly ? TABLE_DATE : TABLE_DATETIME).format(ldt);
        String tableName = SNAPSHOT_PREFIX + "at_" + dt + "_" + (currency.isEmpty() ? "ALL" : currency);
        // CREATE TABLE ... SELECT copies the current rows of the spot account table, optionally
        // filtered to one currency, into the new table.
        String sql = "CREATE TABLE " + tableName + " SELECT * FROM " + this.db.getTable(SpotAccount.class)
                + (currency.isEmpty() ? "" : " WHERE currency='" + currency + "'");
        logger.info("[DUMP] dump account snapshot {} at {}: {}", tableName, dt, sql);
        this.db.update(sql);
        // The returned name is what deleteSpotAccountSnapshot expects later.
        return tableName;
    }

    public void deleteSpotAccountSnapshot(String tableName) {
        // Only names matching the snapshot pattern reach DROP TABLE; null or any other name is
        // rejected as an invalid "name" parameter.
        if (tableName == null || !SNAPSHOT_NAME_PATTERN.matcher(tableName).matches()) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "name", "Invalid table name.");
        }
        String sql = "DROP TABLE " + tableName;
        logger.info("[DUMP] delete spot account snapshot {}: {}", tableName, sql);
        this.db.update(sql);
    }

    public Map<String, BigDecimal> freezeUserAccount(ManageApiController.FrozenBean bean, String apiUniqueId) {
        Currency currency = Currency.valueOf(bean.currency);
        User user = this.userService.getUserById(bean.userId);
        // Only TRADER users may have balances frozen or unfrozen here.
        if (user.type != UserType.TRADER) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "userId", "not a valid trader user.");
        }
        // The unique id is registered only after all validation has passed, just before the
        // account changes.
        this.unreplayService.makeApiUnreplay(this.manager.id, apiUniqueId);
        this.accountService.freeze("CUSTOM_FREEZE", bean.flowType, user, currency, bean.amount);
        // Echoes the requested amount instead of reading the account back.
        return MapUtil.of("result", bean.amount);
    }

    public Map<String, BigDecimal> unfreezeUserAccount(ManageApiController.FrozenBean bean, String apiUniqueId) {
        Currency currency = Currency.valueOf(bean.currency);
        User user = this.userService.getUserById(bean.userId);
        if (user.type != UserType.TRADER) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "userId", "not a valid trader user.");
        }
        this.unreplayService.makeApiUnreplay(this.manager.id, apiUniqueId);
        // Mirrors freezeUserAccount, with the CUSTOM_UNFREEZE label and an unfreeze call.
        this.accountService.unfreeze("CUSTOM_UNFREEZE", bean.flowType, user, currency, bean.amount);
        return MapUtil.of("result", bean.amount);
    }

    /**
     * Transfer from one user to another user.
     */
    public Map<String, SpotAccount> transfer(ManageApiController.TransferBean bean, String apiUniqueId) {
        Currency cur = Currency.valueOf(bean.currency);
        BigDecimal amount = EntitySupport.checkBigDecimalPositive("amount", bean.amount);
        if (amount.signum() <= 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "amount", "Amount must be greater than zero.");
        }
        // Both users are loaded before the unique id is registered; unlike freeze, their user type
        // is not checked.
        User fromUser = this.userService.getUserById(bean.fromUserId);
        User toUser = this.userService.getUserById(bean.toUserId);
        logger.info("[{}] transfer from user {} to user {}: {} {}", AuthContext.getTraceId(), fromUser.id, toUser.id,
                bean.currency, bean.amount);
        this.unreplayService.makeApiUnreplay(this.manager.id, apiUniqueId);
        // The bean carries the normalized currency name from cur.getName() and the validated
        // amount instead of the raw request values.
        TransferUserBean t = new TransferUserBean();
        t.flowType = bean.flowType;
        t.fromUserId = bean.fromUserId;
        t.toUserId = bean.toUserId;
        t.currency = cur.getName();
        t.amount = amount;
        t.description = bean.description;
        this.accountService.transferBetweenUsers(AuthContext.getTraceId(), t);
        // Rereads both SPOT_AVAILABLE accounts after the transfer, so the response shows
        // post-transfer balances.
        return MapUtil.of("from",
                this.accountService.getSpotAccount(bean.fromUserId, cur, AccountType.SPOT_AVAILABLE), "to",
                this.accountService.getSpotAccount(bean.toUserId, cur, AccountType.SPOT_AVAILABLE));
    }

    public void deleteSymbolFeeRate(long id) {
        feeService.deleteSymbolFeeRate(id);
    }
    public void createSymbolFeeRate(SymbolFeeRateBean symbolFeeRateBean) {
        feeService.addSymbolFeeRate(symbolFeeRateBean);
    }

    public void deleteLevelFeeRate(long id) {
        feeService.deleteLevelFeeRate(id);
    }
    public void createLevelFeeRate(LevelFeeRateBean levelFeeRateBean) {
        feeService.addLevelFeeRate(levelFeeRateBean);
    }

    public void deleteUserFeeRate(long id) {
        feeService.deleteUserFeeRate(id);
    }
    public void createUserFeeRate(UserFeeRateBean userFeeRateBean) {
        // The user lookup runs only for its side effects, and its result is discarded; FeeService
        // then receives the bean unchanged.
        userService.getUserById(userFeeRateBean.userId);
        feeService.addUserFeeRate(userFeeRateBean);
    }

}
