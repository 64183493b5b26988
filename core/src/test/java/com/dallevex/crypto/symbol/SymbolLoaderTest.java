/*
 * Checks that validateSymbols refuses, with PARAMETER_INVALID, a symbol whose quote is not among
 * the given currencies.
 */
package com.dallevex.crypto.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SymbolLoaderTest {

    @Test
    void symbolWithUnknownQuoteIsRejected() {
        CurrencyEntity btc = new CurrencyEntity();
        btc.name = "BTC";
        SymbolEntity btcUsdt = new SymbolEntity();
        // BTC has a currency entry, so the base check passes and the failure can only come from
        // the quote USDT, which has none.
        btcUsdt.baseName = "BTC";
        btcUsdt.quoteName = "USDT";
        List<CurrencyEntity> currencies = Arrays.asList(btc);
        ApiException e = assertThrows(ApiException.class,
                () -> SymbolLoader.validateSymbols(currencies, Arrays.asList(btcUsdt)));
        assertEquals(ApiError.PARAMETER_INVALID, e.error);
    }
}
