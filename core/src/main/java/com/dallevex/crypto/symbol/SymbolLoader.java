package com.dallevex.crypto.symbol;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.SequenceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the loaded currencies and symbols from their stored definitions. Subclasses decide where
 * the definitions come from and when to reload them.
 */
public abstract class SymbolLoader {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // injected only so that its key is set before the xpubs are decrypted
    @Autowired
    EncryptService encryptService;

    public abstract void reload();

    /**
     * Currencies are loaded first, because each symbol looks up its base and quote by name.
     */
    protected void init(List<CurrencyEntity> currencyEntities, List<SymbolEntity> symbolEntities) {
        List<Currency> currencies = currencyEntities.stream().map(c -> new Currency(c.name, c.legal, c.addressAliasTo,
                // tokens store an empty xpub, which is not encrypted:
                c.encryptedXpubKey.isEmpty() ? "" : EncryptService.decrypt(c.encryptedXpubKey), c.token,
                c.tokenContractAddress, c.tokenDecimals, c.tokenIssuesOn, parseMeta(c.meta)))
                .collect(Collectors.toList());
        Currency.loadCurrencies(currencies);
        List<Symbol> symbols = symbolEntities.stream()
                .map(s -> new Symbol(Currency.valueOf(s.baseName), s.baseScale, s.baseMinimum,
                        Currency.valueOf(s.quoteName), s.quoteScale, s.quoteMinimum, s.startTime, s.endTime,
                        s.sequenceIndex, s.displayOrder, parseMeta(s.meta)))
                .collect(Collectors.toList());
        Symbol.loadSymbols(symbols);
        logger.info("[LOADER] loaded {} currencies and {} symbols.", currencies.size(), symbols.size());
    }

    static Map<String, String> parseMeta(String meta) {
        if (meta == null || meta.isEmpty()) {
            return new HashMap<>();
        }
        return JsonUtil.readJson(meta, JsonUtil.TYPE_MAP_STRING_STRING);
    }

    /**
     * Currency names must be unique. Currency upper-cases names, so "btc" and "BTC" conflict.
     */
    public static void validateCurrencies(List<CurrencyEntity> currencies) {
        Set<String> names = new HashSet<>();
        for (CurrencyEntity c : currencies) {
            if (!names.add(c.name.toUpperCase())) {
                throw new ApiException(ApiError.PARAMETER_INVALID, "name", "Duplicate currency: " + c.name);
            }
        }
    }

    /**
     * Base and quote must be loaded currencies, a pair may be defined once, and the sequence index
     * must name one of the sequence slots.
     */
    public static void validateSymbols(List<CurrencyEntity> currencies, List<SymbolEntity> symbols) {
        validateCurrencies(currencies);
        Set<String> currencyNames = currencies.stream().map(c -> c.name.toUpperCase()).collect(Collectors.toSet());
        Set<String> symbolNames = new HashSet<>();
        for (SymbolEntity s : symbols) {
            if (!currencyNames.contains(s.baseName)) {
                throw new ApiException(ApiError.PARAMETER_INVALID, "baseName", "Currency not found: " + s.baseName);
            }
            if (!currencyNames.contains(s.quoteName)) {
                throw new ApiException(ApiError.PARAMETER_INVALID, "quoteName", "Currency not found: " + s.quoteName);
            }
            if (!symbolNames.add(s.getName())) {
                throw new ApiException(ApiError.PARAMETER_INVALID, "symbol", "Duplicate symbol: " + s.getName());
            }
            if (s.sequenceIndex < 0 || s.sequenceIndex >= SequenceUtil.SEQUENCE_SLOTS) {
                throw new ApiException(ApiError.PARAMETER_INVALID, "sequenceIndex",
                        "Invalid sequence index: " + s.sequenceIndex);
            }
        }
    }
}
