package com.dallevex.crypto.account;

import com.dallevex.crypto.bean.AbstractFeeRateBean;
import com.dallevex.crypto.bean.LevelFeeRateBean;
import com.dallevex.crypto.bean.SymbolFeeRateBean;
import com.dallevex.crypto.bean.UserFeeRateBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.LevelFeeRate;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.SymbolFeeRate;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.UserFeeRate;
import com.dallevex.crypto.store.model.base.AbstractFeeRate;
import com.dallevex.crypto.symbol.Symbol;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fee rates come from three tables: per symbol, per user level and per user. A lookup takes the
 * lowest rate in effect among them and the configured default.
 */
@Component
@Transactional
public class FeeService extends AbstractDbService {

    @Value("${crypto.setting.fee.default-taker-rate:0.001}")
    BigDecimal defaultTakerRate = new BigDecimal("0.001");

    @Value("${crypto.setting.fee.default-maker-rate:0.001}")
    BigDecimal defaultMakerRate = new BigDecimal("0.001");

    @Autowired
    UserService userService;

    @Autowired
    ZoneId zoneId;

    /**
     * Runs after property injection, so the checks apply to the configured values rather than the
     * field initializers.
     */
    @PostConstruct
    public void init() {
        defaultTakerRate = AbstractFeeRateBean.checkTakerFeeRate(defaultTakerRate);
        defaultMakerRate = AbstractFeeRateBean.checkMakerFeeRate(defaultMakerRate);
    }

    /**
     * Each list is sorted newest startTime first. Until refresh has filled these maps, every
     * lookup falls back to the defaults.
     */
    Map<String, List<SymbolFeeRate>> symbolMap = new HashMap<>();
    Map<Integer, List<LevelFeeRate>> levelMap = new HashMap<>();
    Map<Long, List<UserFeeRate>> userMap = new HashMap<>();

    /**
     * Reloads every 10 minutes (600000 ms), so added or deleted rates take effect only after the
     * next run. Each map is built in full before it is assigned, so a lookup sees either the old
     * map or the new one.
     */
    @Scheduled(fixedRate = 600000)
    public void refresh() {
        logger.info("refresh fee settings...");
        symbolMap = buildSymbolFeeRateMap(getSymbolFeeRates());
        levelMap = buildLevelFeeRateMap(getLevelFeeRates());
        userMap = buildUserFeeRateMap(getUserFeeRates());
        logger.info("BEGIN symbol fee rates:");
        for (String key : symbolMap.keySet()) {
            symbolMap.get(key).forEach(fr -> {
                logger.info("  {}", fr);
            });
        }
        logger.info("END symbol fee rates.");
        logger.info("BEGIN level fee rates:");
        for (Integer key : levelMap.keySet()) {
            levelMap.get(key).forEach(fr -> {
                logger.info("  {}", fr);
            });
        }
        logger.info("END level fee rates.");
        logger.info("BEGIN user fee rates:");
        for (Long key : userMap.keySet()) {
            userMap.get(key).forEach(fr -> {
                logger.info("  {}", fr);
            });
        }
        logger.info("END user fee rates.");
    }

    /**
     * The descending order matters because searchInFeeRates returns the first entry that has
     * already started. With startTimes 300, 200 and 100 and now 250, it picks the entry at 200.
     * The filter keeps that order within each symbol.
     */
    Map<String, List<SymbolFeeRate>> buildSymbolFeeRateMap(List<SymbolFeeRate> input) {
        // sort by time in desc:
        List<SymbolFeeRate> list = new ArrayList<>(input);
        Collections.sort(list, (r1, r2) -> Long.compare(r2.startTime, r1.startTime));
        // get each lists for each symbol:
        Map<String, List<SymbolFeeRate>> map = new HashMap<>();
        list.stream() //
                .map(fr -> fr.symbol) //
                .distinct() //
                .forEach(key -> {
                    map.put(key, list.stream() //
                            .filter(fr -> key.equals(fr.symbol)) //
                            .collect(Collectors.toList()));
                });
        return map;
    }

    /**
     * Same grouping as buildSymbolFeeRateMap, keyed by level.
     */
    Map<Integer, List<LevelFeeRate>> buildLevelFeeRateMap(List<LevelFeeRate> input) {
        // sort by time in desc:
        List<LevelFeeRate> list = new ArrayList<>(input);
        Collections.sort(list, (r1, r2) -> Long.compare(r2.startTime, r1.startTime));
        // get each lists for each level:
        Map<Integer, List<LevelFeeRate>> map = new HashMap<>();
        list.stream() //
                .map(fr -> fr.level) //
                .distinct() //
                .forEach(key -> {
                    map.put(key, list.stream() //
                            .filter(fr -> key.intValue() == fr.level) //
                            .collect(Collectors.toList()));
                });
        return map;
    }

    /**
     * Same grouping as buildSymbolFeeRateMap, keyed by user id.
     */
    Map<Long, List<UserFeeRate>> buildUserFeeRateMap(List<UserFeeRate> input) {
        // sort by time in desc:
        List<UserFeeRate> list = new ArrayList<>(input);
        Collections.sort(list, (r1, r2) -> Long.compare(r2.startTime, r1.startTime));
        // get each lists for each user:
        Map<Long, List<UserFeeRate>> map = new HashMap<>();
        list.stream() //
                .map(fr -> fr.userId) //
                .distinct() //
                .forEach(key -> {
                    map.put(key, list.stream() //
                            .filter(fr -> key.longValue() == fr.userId) //
                            .collect(Collectors.toList()));
                });
        return map;
    }

    <T extends AbstractFeeRate> T searchInFeeRates(List<T> list, long now) {
        // A key with no rows, or whose rows all start after now, yields null. Callers treat that
        // as no rate at this tier.
        if (list == null) {
            return null;
        }
        for (T fr : list) {
            if (now >= fr.startTime) {
                return fr;
            }
        }
        return null;
    }

    /**
     * Returns only the validated defaults, ignoring any symbol, level or user rate.
     */
    public FeeRateBean getDefaultFeeRate() {
        return new FeeRateBean(defaultTakerRate, defaultMakerRate);
    }

    /**
     * The result is the minimum of the default and every tier that has a rate at ts. A configured
     * rate can therefore only lower the fee, never raise it above the default. For example,
     * default 0.001, symbol 0.002 and user 0.0005 give 0.0005. The user's level is looked up on
     * every call.
     */
    public BigDecimal getTakerFeeRate(long ts, String symbol, long userId) {
        SymbolFeeRate sfr = searchInFeeRates(symbolMap.get(symbol), ts);
        UserFeeRate ufr = searchInFeeRates(userMap.get(Long.valueOf(userId)), ts);
        LevelFeeRate lfr = searchInFeeRates(levelMap.get(Integer.valueOf(userService.getUserLevel(userId))), ts);
        if (sfr == null) {
            if (lfr == null) {
                if (ufr == null) {
                    // sfr is null, lfr is null, ufr is null:
                    return defaultTakerRate;
                }
                // sfr is null, lfr is null, ufr is NOT null:
                return minFeeRate(ufr.takerFeeRate, defaultTakerRate);
            }
            if (ufr == null) {
                // sfr is null, lfr is NOT null, ufr is null:
                return minFeeRate(lfr.takerFeeRate, defaultTakerRate);
            }
            // sfr is null, lfr is NOT null, ufr is NOT null:
            return minFeeRate(lfr.takerFeeRate, ufr.takerFeeRate, defaultTakerRate);
        }
        if (lfr == null) {
            if (ufr == null) {
                // sfr is NOT null, lfr is null, ufr is null:
                return minFeeRate(sfr.takerFeeRate, defaultTakerRate);
            }
            // sfr is NOT null, lfr is null, ufr is NOT null:
            return minFeeRate(sfr.takerFeeRate, ufr.takerFeeRate, defaultTakerRate);
        }
        if (ufr == null) {
            // sfr is NOT null, lfr is NOT null, ufr is null:
            return minFeeRate(sfr.takerFeeRate, lfr.takerFeeRate, defaultTakerRate);
        }
        // sfr is NOT null, lfr is NOT null, ufr is NOT null:
        return minFeeRate(sfr.takerFeeRate, lfr.takerFeeRate, ufr.takerFeeRate, defaultTakerRate);
    }

    /**
     * Same rule as getTakerFeeRate, applied to maker rates.
     */
    public BigDecimal getMakerFeeRate(long ts, String symbol, long userId) {
        SymbolFeeRate sfr = searchInFeeRates(symbolMap.get(symbol), ts);
        UserFeeRate ufr = searchInFeeRates(userMap.get(Long.valueOf(userId)), ts);
        LevelFeeRate lfr = searchInFeeRates(levelMap.get(Integer.valueOf(userService.getUserLevel(userId))), ts);
        if (sfr == null) {
            if (lfr == null) {
                if (ufr == null) {
                    // sfr is null, lfr is null, ufr is null:
                    return defaultMakerRate;
                }
                // sfr is null, lfr is null, ufr is NOT null:
                return minFeeRate(ufr.makerFeeRate, defaultMakerRate);
            }
            if (ufr == null) {
                // sfr is null, lfr is NOT null, ufr is null:
                return minFeeRate(lfr.makerFeeRate, defaultMakerRate);
            }
            // sfr is null, lfr is NOT null, ufr is NOT null:
            return minFeeRate(lfr.makerFeeRate, ufr.makerFeeRate, defaultMakerRate);
        }
        if (lfr == null) {
            if (ufr == null) {
                // sfr is NOT null, lfr is null, ufr is null:
                return minFeeRate(sfr.makerFeeRate, defaultMakerRate);
            }
            // sfr is NOT null, lfr is null, ufr is NOT null:
            return minFeeRate(sfr.makerFeeRate, ufr.makerFeeRate, defaultMakerRate);
        }
        if (ufr == null) {
            // sfr is NOT null, lfr is NOT null, ufr is null:
            return minFeeRate(sfr.makerFeeRate, lfr.makerFeeRate, defaultMakerRate);
        }
        // sfr is NOT null, lfr is NOT null, ufr is NOT null:
        return minFeeRate(sfr.makerFeeRate, lfr.makerFeeRate, ufr.makerFeeRate, defaultMakerRate);
    }

    /**
     * BigDecimal.min compares by value; on a tie the first argument is returned.
     */
    BigDecimal minFeeRate(BigDecimal fee1, BigDecimal fee2) {
        return fee1.min(fee2);
    }

    BigDecimal minFeeRate(BigDecimal fee1, BigDecimal fee2, BigDecimal fee3) {
        return fee1.min(fee2).min(fee3);
    }

    BigDecimal minFeeRate(BigDecimal fee1, BigDecimal fee2, BigDecimal fee3, BigDecimal fee4) {
        return fee1.min(fee2).min(fee3).min(fee4);
    }

    /**
     * Get all symbol fee rates.
     * 
     * @return List of symbol fee rates.
     */
    public List<SymbolFeeRate> getSymbolFeeRates() {
        // Sorted here by startTime descending. The build methods sort again, so they do not depend
        // on this order.
        return db.from(SymbolFeeRate.class).orderBy("startTime").desc().orderBy("symbol").list();
    }

    /**
     * Get all level fee rates.
     * 
     * @return List of level fee rates.
     */
    public List<LevelFeeRate> getLevelFeeRates() {
        return db.from(LevelFeeRate.class).orderBy("startTime").desc().orderBy("level").list();
    }

    /**
     * Get all user fee rates.
     * 
     * @return List of user fee rates.
     */
    public List<UserFeeRate> getUserFeeRates() {
        return db.from(UserFeeRate.class).orderBy("startTime").desc().orderBy("userId").list();
    }

    /**
     * A saved row is not used for fee lookups until the next refresh.
     */
    public UserFeeRate addUserFeeRate(UserFeeRateBean bean) {
        bean.validate();
        UserFeeRate fr = new UserFeeRate();
        fr.userId = bean.userId;
        fr.startTime = bean.startTime;
        fr.takerFeeRate = bean.takerFeeRate;
        fr.makerFeeRate = bean.makerFeeRate;
        db.save(fr);
        return fr;
    }

    public LevelFeeRate addLevelFeeRate(LevelFeeRateBean bean) {
        bean.validate();
        LevelFeeRate fr = new LevelFeeRate();
        fr.level = bean.level;
        fr.startTime = bean.startTime;
        fr.takerFeeRate = bean.takerFeeRate;
        fr.makerFeeRate = bean.makerFeeRate;
        db.save(fr);
        return fr;
    }

    public SymbolFeeRate addSymbolFeeRate(SymbolFeeRateBean bean) {
        bean.validate();
        // The result is unused; the call is only there to check the symbol name before the row is
        // saved.
        Symbol.valueOf(bean.symbol);
        SymbolFeeRate fr = new SymbolFeeRate();
        fr.symbol = bean.symbol;
        fr.startTime = bean.startTime;
        fr.takerFeeRate = bean.takerFeeRate;
        fr.makerFeeRate = bean.makerFeeRate;
        db.save(fr);
        return fr;
    }

    /**
     * Deletions, like additions, reach fee lookups only at the next refresh.
     */
    public void deleteSymbolFeeRate(long id) {
        SymbolFeeRate r = db.get(SymbolFeeRate.class, id);
        db.remove(r);
    }

    public void deleteLevelFeeRate(long id) {
        LevelFeeRate r = db.get(LevelFeeRate.class, id);
        db.remove(r);
    }

    public void deleteUserFeeRate(long id) {
        UserFeeRate r = db.get(UserFeeRate.class, id);
        db.remove(r);
    }

    /**
     * The fees held now: the available balances of all TRADE_FEE users, summed per currency.
     */
    public List<FeeBean> getCurrentFees() {
        String sql = String.format(
                "SELECT currency, SUM(balance) FROM %s WHERE type = ? AND userId IN (SELECT id FROM %s WHERE type = ?) GROUP BY currency",
                db.getTable(SpotAccount.class), db.getTable(User.class));
        return db.getJdbcTemplate().query(sql, (rs, rowNum) -> new FeeBean(rs.getString(1), rs.getBigDecimal(2)),
                AccountType.SPOT_AVAILABLE.name(), UserType.TRADE_FEE.name());
    }

    /**
     * Pair of taker and maker rates, as returned by getDefaultFeeRate.
     */
    public static class FeeRateBean {

        public BigDecimal takerFeeRate;
        public BigDecimal makerFeeRate;

        public FeeRateBean() {
        }

        public FeeRateBean(BigDecimal takerFeeRate, BigDecimal makerFeeRate) {
            this.takerFeeRate = takerFeeRate;
            this.makerFeeRate = makerFeeRate;
        }
    }

    /**
     * Amount of one currency, as returned by getCurrentFees.
     */
    public static class FeeBean {

        public String currency;
        public BigDecimal amount;

        public FeeBean(String currency, BigDecimal amount) {
            this.currency = currency;
            this.amount = amount;
        }
    }
}
