/*
 * Keeps the set of known trading symbols used to validate websocket subscriptions, refreshing it
 * from the market trades API on a daemon thread every 60 seconds. The set starts empty, so every
 * symbol is rejected until the first load succeeds. A failed load keeps the previous set.
 */
package com.dallevex.crypto.notification;

import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledSymbolLoader {

    final static Logger logger = LoggerFactory.getLogger(ScheduledSymbolLoader.class);

    static String url;

    static volatile Set<String> symbolNames = new HashSet<>();

    public static void start(String apiEndpoint) {
        // url is assigned before the thread starts, so the first load already sees it.
        url = apiEndpoint + "/v1/market/trades";
        Thread t = new Thread(() -> {
            for (;;) {
                loadSymbols();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        // The daemon flag keeps the reload loop from holding the JVM open; an interrupt during the
        // sleep ends the loop.
        t.setDaemon(true);
        t.start();
    }

    static void loadSymbols() {
        logger.info("load symbols from api {}...", url);
        try {
            String json = HttpUtil.wget(url);
            Trades trades = JsonUtil.readJson(json, Trades.class);
            Set<String> names = trades.symbols.stream().map(s -> s.name).collect(Collectors.toSet());
            logger.info("{} symbols loaded: {}", names.size(), String.join(", ", names));
            // The whole set is swapped through the volatile field, so isValidSymbol sees either
            // the old set or the new one, never a set being filled.
            symbolNames = names;
        } catch (Exception e) {
            logger.error("load symbol failed.", e);
        }
    }

    public static boolean isValidSymbol(String symbol) {
        return symbolNames.contains(symbol);
    }

    public static class Trades {

        public List<TheSymbol> symbols;
    }

    public static class TheSymbol {

        public String name;
    }
}
