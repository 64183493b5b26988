package com.dallevex.crypto.extension.whitelist;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from crypto.setting.whitelist: a list of users, each allowed to trade only the listed
 * symbols. Empty by default, so every user may trade every symbol.
 */
@Component
@ConfigurationProperties("crypto.setting")
public class UserSymbolWhiteListConfiguration {

    private List<UserSymbols> whitelist = new ArrayList<>();

    public List<UserSymbols> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(List<UserSymbols> whitelist) {
        this.whitelist = whitelist;
    }

    public static class UserSymbols {

        private long userId;
        private List<String> symbols = new ArrayList<>();

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public List<String> getSymbols() {
            return symbols;
        }

        public void setSymbols(List<String> symbols) {
            this.symbols = symbols;
        }
    }
}
