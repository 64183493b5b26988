/*
 * Loads currencies and symbols from a remote HTTP endpoint; the bean is created only when
 * crypto.setting.load-symbols-from is "api". One GET through the EX_REST_CLIENT client to
 * crypto.setting.load-symbols-url fills a RemoteSymbolBean, whose two lists go to
 * SymbolLoader.init at startup and every ten minutes.
 */
package com.dallevex.crypto.symbol;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Load and maintain all symbol data.
 */
@ConditionalOnProperty(name = "crypto.setting.load-symbols-from", havingValue = "api")
@Component
public class RemoteSymbolLoader extends SymbolLoader {

    @Autowired
    @Qualifier("EX_REST_CLIENT")
    RestClient apiRestClient;

    @Value("${crypto.setting.load-symbols-url}")
    String loadSymbolsUrl;

    @PostConstruct
    public void init() {
        reload();
    }

    /**
     * Shape of the response body: one object holding the currencies list and the symbols list.
     */
    public static class RemoteSymbolBean {

        public List<CurrencyEntity> currencies;
        public List<SymbolEntity> symbols;
    }

    @Override
    @Scheduled(initialDelay = 10 * 60 * 1000, fixedDelay = 10 * 60 * 1000)
    public void reload() {
        logger.info("[LOADER] init currencies and symbols from api...");
        // Both lists come from a single response, so currencies and symbols are always loaded from
        // the same fetch.
        RemoteSymbolBean bean = this.apiRestClient.get(RemoteSymbolBean.class, this.loadSymbolsUrl, null);
        super.init(bean.currencies, bean.symbols);
    }
}
