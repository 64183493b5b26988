/*
 * Describes one currency as an immutable value and keeps a static registry of all currencies,
 * which loadCurrencies replaces wholesale and valueOf searches by name. A currency is either legal
 * or virtual, and a virtual one may be a token whose base currency is the one named by
 * tokenIssuesOn. Equality, hashing and registry lookup all use only the upper-cased name.
 */
package com.dallevex.crypto.symbol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Currency implements Serializable {

    public final String name;

    @JsonIgnore
    public final boolean virtual;

    @JsonIgnore
    public final boolean legal;

    @JsonIgnore
    public final String addressAliasTo;

    @JsonIgnore
    public final String xpubKey;

    public final boolean token;

    @JsonIgnore
    public final String tokenContractAddress;

    @JsonIgnore
    public final int tokenDecimals;

    @JsonIgnore
    public final String tokenIssuesOn;

    public final Map<String, String> meta;

    private static Map<String, Currency> currencyMap;
    private static List<Currency> currencyValues;

    Currency(String name, boolean legal, String addressAliasTo, String xpubKey, boolean token,
                    String tokenContractAddress, int tokenDecimals, String tokenIssuesOn, Map<String, String> meta) {
        Objects.requireNonNull(name, "Currency name is null");
        // The name is stored upper-cased, but valueOf does not upper-case its argument, so after
        // loading "btc" it is found as "BTC" and not as "btc".
        this.name = name.toUpperCase();
        this.legal = legal;
        // Virtual is always the opposite of legal.
        this.virtual = !legal;
        this.addressAliasTo = addressAliasTo;
        this.xpubKey = xpubKey;
        this.token = token;
        this.tokenContractAddress = tokenContractAddress;
        this.tokenDecimals = tokenDecimals;
        this.tokenIssuesOn = tokenIssuesOn;
        // The meta entries are copied into a new read-only map, so later changes to the caller's
        // map do not show here.
        this.meta = Collections.unmodifiableMap(new HashMap<>(meta));
    }

    public String getName() {
        return this.name;
    }

    @JsonIgnore
    public Currency getBaseCurrency() {
        // The lookup goes through the registry, so the issuing currency must be loaded as well,
        // otherwise valueOf throws ApiException.
        if (token) {
            // base of token is 'tokenIssueOn':
            return Currency.valueOf(tokenIssuesOn);
        }
        // for legal or virtual, return self:
        return this;
    }

    @JsonIgnore
    public String getAddressAliasTo() {
        // Null and empty string both come back as null.
        return this.addressAliasTo == null || this.addressAliasTo.isEmpty() ? null : this.addressAliasTo;
    }

    public boolean isVirtual() {
        return this.virtual;
    }

    @JsonIgnore
    public String getXpubKey() {
        return this.xpubKey;
    }

    @JsonIgnore
    public boolean isToken() {
        return this.token;
    }

    @JsonIgnore
    public String getTokenContractAddress() {
        return this.tokenContractAddress;
    }

    @JsonIgnore
    public int getTokenDecimals() {
        return this.tokenDecimals;
    }

    @JsonIgnore
    public String getTokenIssuesOn() {
        return this.tokenIssuesOn;
    }

    public static Currency valueOf(String name) {
        // The lookup needs loadCurrencies to have run first and matches names exactly; an unknown
        // name becomes an ApiException with PARAMETER_INVALID.
        Currency c = currencyMap.get(Objects.requireNonNull(name, "Currency name is null"));
        if (c == null) {
            throw new ApiException(ApiError.PARAMETER_INVALID, name, "Cannot find currency: " + name);
        }
        return c;
    }

    public static List<Currency> values() {
        // The read-only list from the last load, in the order it was given.
        return currencyValues;
    }

    /**
     * When two entries share a name, the later one wins in the lookup map, while the list keeps
     * both.
     */
    static void loadCurrencies(List<Currency> currencies) {
        Map<String, Currency> map = new HashMap<>();
        currencies.forEach(c -> {
            map.put(c.name, c);
        });
        // Each static field is swapped to a fully built object rather than filled in place, so a
        // reader sees either the old or the new map.
        currencyMap = map;
        currencyValues = Collections.unmodifiableList(new ArrayList<>(currencies));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two currencies with the same name are equal even if their other fields differ.
        if (obj instanceof Currency) {
            Currency c = (Currency) obj;
            return Objects.equals(name, c.name);
        }
        return false;
    }

    @Override
    public String toString() {
        // Picks one of three formats: legal, virtual non-token, or token.
        if (legal) {
            return String.format("{Currency: %s, legal}", name);
        }
        if (!token) {
            return String.format("{Currency: %s, virtual, addressAliasTo=%s, xpubKey=%s}", name, addressAliasTo,
                            xpubKey);
        }
        return String.format(
                        "{Currency: %s, addressAliasTo=%s, tokenIssuesOn=%s, tokenDecimals=%s, tokenContractAddress=%s}",
                        name, addressAliasTo, tokenIssuesOn, tokenDecimals, tokenContractAddress);
    }
}
