/*
 * Loads currencies and symbols from database tables; the bean is created only when
 * crypto.setting.load-symbols-from is "db". It reads all CurrencyEntity and SymbolEntity rows
 * through the EX_WARP_DB WarpDb and passes them to SymbolLoader.init at startup and again every
 * ten minutes. The save and update methods write entity rows inside transactions; the in-memory
 * data picks them up only at the next reload.
 */
package com.dallevex.crypto.symbol;

import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.warpdb.WarpDb;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Load and maintain all symbol data.
 */
@ConditionalOnProperty(name = "crypto.setting.load-symbols-from", havingValue = "db")
@Component
public class DatabaseSymbolLoader extends SymbolLoader {

    @Autowired
    @Qualifier("EX_WARP_DB")
    WarpDb db;

    @PostConstruct
    public void init() {
        // Runs once after injection, so symbols are available before the first scheduled run.
        reload();
    }

    /**
     * The first scheduled run comes ten minutes after startup; later runs start ten minutes after
     * the previous one finishes.
     */
    @Scheduled(initialDelay = 10 * 60 * 1000, fixedDelay = 10 * 60 * 1000)
    public void scheduled() {
        reload();
    }

    @Override
    public void reload() {
        logger.info("[LOADER] init currencies and symbols from database...");
        // Both lists are read fresh from the database on every reload.
        super.init(getCurrencies(), getSymbols());
    }

    public List<CurrencyEntity> getCurrencies() {
        return this.db.from(CurrencyEntity.class).list();
    }

    public List<SymbolEntity> getSymbols() {
        return this.db.from(SymbolEntity.class).list();
    }

    @Transactional
    public void update(SymbolEntity symbol) {
        this.db.update(symbol);
    }

    @Transactional
    public void save(CurrencyEntity currency) {
        this.db.save(currency);
    }

    @Transactional
    public void save(SymbolEntity symbol) {
        this.db.save(symbol);
    }
}
