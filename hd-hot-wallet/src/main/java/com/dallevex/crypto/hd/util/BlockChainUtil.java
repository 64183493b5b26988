/*
 * Lists a base currency followed by the names of the token currencies issued on it.
 */
package com.dallevex.crypto.hd.util;

import com.dallevex.crypto.symbol.Currency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BlockChainUtil {

    /**
     * Get supported alt-coins by base currency.
     */
    public static List<String> getSupportedCurrenciesBy(final String theBaseCurrency) {
        List<String> list = Currency.values().stream().filter(currency -> {
            return currency.isToken() && theBaseCurrency.equals(currency.getTokenIssuesOn());
        }).map(c->c.getName()).collect(Collectors.toList());
        // Copies the collected names into a list that can be sorted and inserted into.
        List<String> result = new ArrayList<>(list);
        Collections.sort(result);
        // The base is added after sorting, so tokens B and A on base X give [X, A, B].
        result.add(0, theBaseCurrency);

        return Collections.unmodifiableList(result);
    }
}
