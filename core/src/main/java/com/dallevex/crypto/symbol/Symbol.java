package com.dallevex.crypto.symbol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * One symbol core properties.
 */
public final class Symbol implements Serializable {

    /**
     * Name of current symbol, e.g., 'ETH_USD'.
     */
    public final String name;

    /**
     * Base currency.
     */
    @JsonIgnore
    public final Currency base;

    /**
     * Name of base currency.
     */
    public final String baseName;

    /**
     * Scale if base currency. e.g., BTC is 8.
     */
    public final int baseScale;

    /**
     * Minimum value of base.
     */
    public final BigDecimal baseMinimum;

    /**
     * Quote currency.
     */
    @JsonIgnore
    public final Currency quote;

    /**
     * Name of quote currency.
     */
    public final String quoteName;

    /**
     * Scale if quote currency. e.g., USD is 2, and ETH is 3.
     */
    public final int quoteScale;

    /**
     * Mininum value of quote.
     */
    public final BigDecimal quoteMinimum;

    /**
     * Start time at UTC timestamp. e.g., 1238384400000.
     */
    public final long startTime;

    /**
     * End time at UTC timestamp.
     */
    public final long endTime;

    /**
     * Sequence index of the symbol.
     */
    @JsonIgnore
    final public int sequenceIndex;

    /**
     * Display order, used to sort symbols.
     */
    @JsonIgnore
    final public int displayOrder;

    /**
     * Meta properties.
     */
    public final Map<String, String> meta;

    /**
     * Null until loadSymbols runs, so isValid and valueOf throw NullPointerException and values()
     * returns null before that.
     */
    private static Map<String, Symbol> symbolMap;
    private static List<Symbol> symbolList;
    private static Set<String> symbolNames;

    /**
     * base and quote must be non-null, since their names are read here.
     */
    Symbol(Currency base, int baseScale, BigDecimal baseMinimum, Currency quote, int quoteScale,
                    BigDecimal quoteMinimum, long startTime, long endTime, int sequenceIndex, int displayOrder,
                    Map<String, String> meta) {
        this.base = base;
        this.baseName = base.name;
        this.baseScale = baseScale;
        this.baseMinimum = baseMinimum;
        this.quote = quote;
        this.quoteName = quote.name;
        this.quoteScale = quoteScale;
        this.quoteMinimum = quoteMinimum;
        this.startTime = startTime;
        this.endTime = endTime;
        this.displayOrder = displayOrder;
        // Built from upper-cased currency names: ETH and USD give "ETH_USD". Equality and hashCode
        // rely on this name alone.
        this.name = this.base.name + "_" + this.quote.name;
        this.sequenceIndex = sequenceIndex;
        // Stored as given, with no copy, unlike Currency.meta.
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public String getBaseName() {
        return base.getName();
    }

    public String getQuoteName() {
        return quote.getName();
    }

    @Override
    public String toString() {
        return this.getName();
    }

    public static boolean isValid(String code) {
        // Exact, case-sensitive match on "BASE_QUOTE".
        return symbolMap.containsKey(code);
    }

    public static Symbol valueOf(String code) {
        Symbol symbol = symbolMap.get(code);
        if (symbol == null) {
            throw new ApiException(ApiError.PARAMETER_INVALID, code, "Cannot find symbol: " + code);
        }
        return symbol;
    }

    /**
     * All symbol list.
     */
    public static List<Symbol> values() {
        return symbolList;
    }

    /**
     * All symbol names as sorted set.
     */
    public static Set<String> valuesAsSet() {
        return symbolNames;
    }

    /**
     * Load symbols. NOT thread-safe for init.
     */
    static void loadSymbols(Collection<Symbol> symbols) {
        Map<String, Symbol> map = new HashMap<>();
        symbols.forEach(s -> {
            // Same key as name. With duplicates the last symbol wins in the map, while the list
            // keeps all of them.
            String name = s.base.name + "_" + s.quote.name;
            map.put(name, s);
        });
        symbolMap = map;
        List<Symbol> list = new ArrayList<>(symbols);
        // sort by display order:
        Collections.sort(list, (s1, s2) -> {
            int n = Integer.compare(s1.displayOrder, s2.displayOrder);
            return n == 0 ? s1.name.compareTo(s2.name) : n;
        });
        symbolList = Collections.unmodifiableList(list);
        // Natural string order, independent of displayOrder.
        symbolNames = Collections.unmodifiableSet(new TreeSet<>(map.keySet()));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Symbol) {
            Symbol s = (Symbol) obj;
            return Objects.equals(this.name, s.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
