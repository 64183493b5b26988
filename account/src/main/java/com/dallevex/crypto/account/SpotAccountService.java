/*
 * Moves balances between spot accounts with direct SQL updates and records each move as a
 * SpotAccountFlow row. Each user has one account row per currency and account type, such as
 * available and frozen. Freezing debits the available row and credits the frozen row, and
 * unfreezing does the reverse. Account ids are looked up through a Redis map keyed by user,
 * currency and type, and an account missing from the table is created on lookup through
 * NewSpotAccountService. Where a balance check is needed, it is a balance >= amount condition
 * inside the UPDATE, and the returned row count tells whether the funds were enough.
 */
package com.dallevex.crypto.account;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.bean.TransferAccountBean;
import com.dallevex.crypto.bean.TransferUserBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.SpotAccountFlow;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Currency;

import java.math.BigDecimal;
import java.util.List;

import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class SpotAccountService extends AbstractDbService {

    /**
     * Redisson client whose "accounts" map caches account ids for getSpotAccountId.
     */
    @Autowired
    RedissonClient redisClient;

    /**
     * Creates the account row when getSpotAccount finds none for a user, currency and type.
     */
    @Autowired
    NewSpotAccountService newAccountService;

    /**
     * Rejects both zero and negative amounts, since signum is 0 or -1 for them. For example, 0.00
     * has signum 0 and throws. Only freeze and unfreeze call this check.
     */
    void assertGreaterThanZero(BigDecimal amount) {
        if (amount.signum() <= 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "amount", "amount must be greater than 0.");
        }
    }

    public SpotAccount getSpotAccountsById(long accountId) {
        return db.get(SpotAccount.class, accountId);
    }

    public SpotAccount fetchSpotAccountsById(long accountId) {
        return db.fetch(SpotAccount.class, accountId);
    }

    /**
     * Returns every account of the user across all currencies and types, with no filter on type.
     */
    public List<SpotAccount> getSpotAccountsByUser(final long userId) {
        return db.from(SpotAccount.class).where("userId = ?", userId).list();
    }

    public List<SpotAccount> getSpotAccountsByUser(final long userId, final String currency) {
        return db.from(SpotAccount.class).where("userId = ? AND currency = ?", userId, currency).list();
    }

    /**
     * A negative amount throws, and a zero amount only logs and returns, with no update and no
     * flow row. Otherwise both users' available accounts for the currency are resolved, which may
     * create them, and the move goes through transferBetweenAccounts. No balance >= amount
     * condition is applied on this path, unlike transferBetweenUsersIfBalanceAvailable.
     */
    public void transferBetweenUsers(final String traceId, final TransferUserBean bean) {
        logger.info("[{}] transfer {} from user {} to user {} with {} {}...", traceId, bean.flowType, bean.fromUserId,
                bean.toUserId, bean.currency, bean.amount);
        int sign = bean.amount.signum();
        if (sign < 0) {
            throw new IllegalArgumentException("amount must not be negative.");
        }
        if (sign == 0) {
            logger.info("[{}] skip transfer for amount is zero.", traceId);
        } else {
            long fromAccountId = getSpotAccountId(bean.fromUserId, bean.currency, AccountType.SPOT_AVAILABLE);
            long toAccountId = getSpotAccountId(bean.toUserId, bean.currency, AccountType.SPOT_AVAILABLE);
            TransferAccountBean accountBean = new TransferAccountBean();
            accountBean.copyPropertiesFrom(bean);
            // transferType and the two account ids are set after the copy, so the copy cannot
            // leave other values in them.
            accountBean.transferType = TransferType.AVAILABLE_TO_AVAILABLE;
            accountBean.fromAccountId = fromAccountId;
            accountBean.toAccountId = toAccountId;
            transferBetweenAccounts(traceId, accountBean);
        }
    }

    /**
     * Debits fromAccountId and credits toAccountId by the amount, in an order chosen by transfer
     * type, then writes one flow row. Both rows and the flow share one timestamp. No balance
     * condition is checked here. An unknown transfer type throws before any update or flow is
     * written.
     */
    public void transferBetweenAccounts(final String traceId, final TransferAccountBean bean) {
        final long ts = System.currentTimeMillis();
        switch (bean.transferType) {
        case AVAILABLE_TO_AVAILABLE: {
            // update the account with the smaller id first:
            if (bean.fromAccountId < bean.toAccountId) {
                db.update("UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.fromAccountId);
                db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.toAccountId);
            } else {
                db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.toAccountId);
                db.update("UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.fromAccountId);
            }
            break;
        }
        // Moves from an available row into a frozen or locked row debit the source row first.
        case AVAILABLE_TO_FROZEN:
        case AVAILABLE_TO_LOCKED:
            db.update("UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.fromAccountId);
            db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.toAccountId);
            break;
        // Moves back to available credit the available row first, then debit the frozen or locked
        // row.
        case FROZEN_TO_AVAILABLE:
        case LOCKED_TO_AVAILABLE:
            db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.toAccountId);
            db.update("UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ?", bean.amount, ts, bean.fromAccountId);
            break;
        default:
            // should never go here...
            throw new IllegalArgumentException("Invalid transfer type: " + bean.transferType);
        }
        // The flow's createdAt equals the updatedAt just written to both account rows.
        addFlow(ts, bean);
    }

    /**
     * Same statements as the inline strings above. Only the deprecated overload below uses these
     * constants.
     */
    static final String SQL_UPDATE_FROM_ACCOUNT = "UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ?";
    static final String SQL_UPDATE_TO_ACCOUNT = "UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?";

    /**
     * Positional form of the bean overload above, with the same update order for each transfer
     * type. The flow is written with the given description, and a null description becomes an
     * empty string in addFlow.
     */
    @Deprecated
    public void transferBetweenAccounts(final String traceId, final TransferType transferType,
            final FlowType flowType, final long fromUserId, final long fromAccountId, final long toUserId,
            final long toAccountId, final String currency, final BigDecimal amount, final String description) {
        final long ts = System.currentTimeMillis();
        switch (transferType) {
        case AVAILABLE_TO_AVAILABLE: {
            // update the account with the smaller id first:
            if (fromAccountId < toAccountId) {
                db.update(SQL_UPDATE_FROM_ACCOUNT, amount, ts, fromAccountId);
                db.update(SQL_UPDATE_TO_ACCOUNT, amount, ts, toAccountId);
            } else {
                db.update(SQL_UPDATE_TO_ACCOUNT, amount, ts, toAccountId);
                db.update(SQL_UPDATE_FROM_ACCOUNT, amount, ts, fromAccountId);
            }
            break;
        }
        case AVAILABLE_TO_FROZEN:
        case AVAILABLE_TO_LOCKED:
            db.update(SQL_UPDATE_FROM_ACCOUNT, amount, ts, fromAccountId);
            db.update(SQL_UPDATE_TO_ACCOUNT, amount, ts, toAccountId);
            break;
        case FROZEN_TO_AVAILABLE:
        case LOCKED_TO_AVAILABLE:
            db.update(SQL_UPDATE_TO_ACCOUNT, amount, ts, toAccountId);
            db.update(SQL_UPDATE_FROM_ACCOUNT, amount, ts, fromAccountId);
            break;
        default:
            // should never go here...
            throw new IllegalArgumentException("Invalid transfer type: " + transferType);
        }
        addFlow(flowType, currency, fromUserId, fromAccountId, toUserId, toAccountId, amount, ts, description);
    }

    /**
     * Same as the form below, taking the flow type, users, currency and amount from the bean.
     */
    public boolean transferBetweenUsersIfBalanceAvailable(final String traceId, final TransferUserBean bean) {
        return transferBetweenUsersIfBalanceAvailable(traceId, bean.flowType, bean.fromUserId, bean.toUserId,
                bean.currency, bean.amount);
    }

    /**
     * Returns true only when the guarded debit changes exactly one row. For example, with a
     * balance of 50 and an amount of 80, the WHERE clause matches nothing, 0 rows change, and the
     * method returns false with no credit and no flow. Both account lookups may create accounts
     * even when the transfer is then refused.
     */
    public boolean transferBetweenUsersIfBalanceAvailable(final String traceId, final FlowType type,
            final long fromUserId, final long toUserId, final String currency, final BigDecimal amount) {
        final long ts = System.currentTimeMillis();
        final long fromAccountId = getSpotAccountId(fromUserId, currency, AccountType.SPOT_AVAILABLE);
        final long toAccountId = getSpotAccountId(toUserId, currency, AccountType.SPOT_AVAILABLE);
        if (1 == db.update(
                "UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ? AND balance >= ?",
                amount, ts, fromAccountId, amount)) {
            // The credit runs only after the debit has succeeded, so a refused transfer writes
            // nothing to the receiving account.
            db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", amount, ts, toAccountId);
            addFlow(type, currency, fromUserId, fromAccountId, toUserId, toAccountId, amount, ts, null);
            return true;
        }
        return false;
    }

    /**
     * Delegates using user.id and currency.getName().
     */
    public void freeze(final String traceId, final FlowType freezeType, final User user, final Currency currency,
            final BigDecimal amount) {
        freeze(traceId, freezeType, user.id, currency.getName(), amount);
    }

    /**
     * Freeze account of specific currency of user.
     * 
     * @param traceId
     *            Trace ID.
     * @param freezeType
     *            The type of the freeze flow.
     * @param userId
     *            User ID.
     * @param currency
     *            Currency.
     * @param amount
     *            The amount of currency to freeze.
     */
    public void freeze(final String traceId, final FlowType freezeType, final long userId, final String currency,
            final BigDecimal amount) {
        logger.info("[{}] try freeze {} spot account: {} {}", traceId, userId, currency, amount);
        assertGreaterThanZero(amount);
        // Both lookups go through the id cache and may create the available or frozen account.
        long availableAccountId = getSpotAccountId(userId, currency, AccountType.SPOT_AVAILABLE);
        long frozenAccountId = getSpotAccountId(userId, currency, AccountType.SPOT_FROZEN);
        long ts = System.currentTimeMillis();
        // minus available balance:
        if (0 == db.update(
                "UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ? AND balance >= ?",
                amount, ts, availableAccountId, amount)) {
            // fail to lock account:
            logger.warn("[{}] FAILED to freeze {} of account {} with amount: {}", traceId, currency, availableAccountId,
                    amount);
            throw new ApiException(ApiError.ACCOUNT_FREEZE_FAILED);
        }
        // The credit to the frozen row runs only after the guarded debit matched a row.
        db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", amount, ts, frozenAccountId);
        // The flow goes from the user's available account to the same user's frozen account.
        addFlow(freezeType, currency, userId, availableAccountId, userId, frozenAccountId, amount, ts, null);
        logger.info("[{}] user {}: available {} to frozen {}: amount = {}", traceId, userId, availableAccountId,
                frozenAccountId, amount);
    }

    public void unfreeze(String traceId, FlowType unfreezeType, User user, Currency currency, BigDecimal amount) {
        unfreeze(traceId, unfreezeType, user.id, currency.getName(), amount);
    }

    /**
     * Unfreeze account of specific currency of user.
     * 
     * @param traceId
     *            Trace ID.
     * @param unfreezeType
     *            Type of unfreeze flow.
     * @param userId
     *            User ID.
     * @param currency
     *            Currency.
     * @param amount
     *            The amount of currency to unfreeze.
     */
    public void unfreeze(String traceId, FlowType unfreezeType, long userId, String currency, BigDecimal amount) {
        logger.info("[{}] try unfreeze {} spot account: {} {}", traceId, userId, currency, amount);
        assertGreaterThanZero(amount);
        // Loads full account rows instead of cached ids, and may create either account.
        SpotAccount available = getSpotAccount(userId, currency, AccountType.SPOT_AVAILABLE);
        SpotAccount frozen = getSpotAccount(userId, currency, AccountType.SPOT_FROZEN);
        long ts = System.currentTimeMillis();
        // add available back:
        db.update("UPDATE spot_accounts SET balance = balance + ?, version = version + 1, updatedAt = ? WHERE id = ?", amount, ts, available.id);
        // try minus frozen:
        if (0 == db.update(
                "UPDATE spot_accounts SET balance = balance - ?, version = version + 1, updatedAt = ? WHERE id = ? AND balance >= ?",
                amount, ts, frozen.id, amount)) {
            // fail to unlock account:
            logger.warn("[{}] FAILED to unfreeze {} of account {} with amount: {}", traceId, currency, frozen.id, amount);
            throw new ApiException(ApiError.ACCOUNT_UNFREEZE_FAILED);
        }
        // The flow goes from the frozen account to the available account, with user ids taken from
        // the loaded rows.
        addFlow(unfreezeType, currency, frozen.userId, frozen.id, available.userId, available.id, amount, ts, null);
        logger.info("[{}] user {}: frozen {} to available {}: amount = {}", traceId, userId, frozen.id, available.id,
                amount);
    }

    public SpotAccount getSpotAccount(long userId, Currency currency, AccountType type) {
        return getSpotAccount(userId, currency.getName(), type);
    }

    /**
     * The key joins user, currency and type name. For example, user 42, "BTC" and SPOT_AVAILABLE
     * give "42-BTC-SPOT_AVAILABLE". On a cache miss the account is loaded or created, and its id
     * is stored. This class only reads and writes these entries and never removes them.
     */
    public long getSpotAccountId(long userId, String currency, AccountType type) {
        final String key = String.format("%s-%s-%s", userId, currency, type);
        Long value = getFromCache(key);
        if (value == null) {
            SpotAccount spot = getSpotAccount(userId, currency, type);
            value = spot.id;
            putIntoCache(key, value);
        }
        return value;
    }

    /**
     * Ids are stored as decimal strings. A missing key yields null, which the caller treats as a
     * miss, and a non-numeric value would make Long.valueOf throw NumberFormatException.
     */
    protected Long getFromCache(String key) {
        RMap<String, String> accountMap = redisClient.getMap("accounts");
        String value = accountMap.getOrDefault(key, null);
        return value == null ? null : Long.valueOf(value);
    }

    protected void putIntoCache(String key, Long value) {
        RMap<String, String> accountMap = redisClient.getMap("accounts");
        accountMap.put(key, value.toString());
    }

    /**
     * Saves a new zero-balance row directly through db, not through NewSpotAccountService, and
     * does not touch the id cache.
     */
    SpotAccount getOrCreateSpotAccount(long userId, String currency, String type) {
        SpotAccount spotAccount = db.from(SpotAccount.class)
                .where("userId = ? AND currency = ? AND type = ?", userId, currency, type).first();
        if (spotAccount == null) {
            logger.info("try create spot account: {} for user {}", currency, userId);
            spotAccount = new SpotAccount();
            spotAccount.userId = userId;
            spotAccount.currency = currency;
            spotAccount.type = type;
            spotAccount.balance = BigDecimal.ZERO;
            db.save(spotAccount);
        }
        return spotAccount;
    }

    public SpotAccount getSpotAccount(final long userId, final String currency, final AccountType type) {
        return getSpotAccount(userId, currency, type.name());
    }

    /**
     * Looks up by userId, currency and type string. When nothing matches, it delegates creation to
     * NewSpotAccountService and returns that result.
     */
    public SpotAccount getSpotAccount(final long userId, final String currency, final String type) {
        SpotAccount spotAccount = db.from(SpotAccount.class)
                .where("userId = ? AND currency = ? AND type = ?", userId, currency, type).first();
        if (spotAccount == null) {
            logger.info("creating new {} account {} for user {}...", currency, type, userId);
            spotAccount = newAccountService.createSpotAccount(userId, currency, type);
        }
        return spotAccount;
    }

    /**
     * Called only for its side effect of creating missing accounts, one lookup per user. The
     * returned accounts are discarded.
     */
    public void initSpotAccountsForUsers(final List<User> users, final String currency, final AccountType type) {
        for (User user : users) {
            getSpotAccount(user.id, currency, type);
        }
    }

    /**
     * Bean form of addFlow. Both forms write an empty refType and refId 0, and replace a null
     * description with an empty string.
     */
    void addFlow(long ts, TransferAccountBean bean) {
        final SpotAccountFlow flow = new SpotAccountFlow();
        flow.refType = "";
        flow.refId = 0;
        flow.flowType = bean.flowType;
        flow.currency = bean.currency;
        flow.fromUserId = bean.fromUserId;
        flow.fromAccountId = bean.fromAccountId;
        flow.toUserId = bean.toUserId;
        flow.toAccountId = bean.toAccountId;
        flow.amount = bean.amount;
        flow.description = bean.description == null ? "" : bean.description;
        flow.createdAt = ts;
        db.save(flow);
    }

    /**
     * Add a new flow.
     * 
     * @param flowType
     *            The type of flow.
     * @param currency
     *            Currency of flow.
     * @param fromUserId
     *            Transfer from which user.
     * @param fromAccountId
     *            Transfer from which account.
     * @param toUserId
     *            Transfer to which user.
     * @param toAccountId
     *            Transfer to which account.
     * @param amount
     *            The amount of flow.
     * @param ts
     *            Create time of flow.
     * @param description
     *            Description of flow.
     */
    void addFlow(FlowType flowType, String currency, long fromUserId, long fromAccountId, long toUserId,
            long toAccountId, BigDecimal amount, long ts, String description) {
        final SpotAccountFlow flow = new SpotAccountFlow();
        flow.refType = "";
        flow.refId = 0;
        flow.flowType = flowType;
        flow.currency = currency;
        flow.fromUserId = fromUserId;
        flow.fromAccountId = fromAccountId;
        flow.toUserId = toUserId;
        flow.toAccountId = toAccountId;
        flow.amount = amount;
        flow.createdAt = ts;
        flow.description = description == null ? "" : description;
        db.save(flow);
    }
}
