/*
 * Blocks an order before it is placed when the user has a configured symbol whitelist that lacks
 * the symbol. init runs once after injection and copies the configured entries into a map of user
 * id to symbol set, which preProcess reads on every order.
 */
package com.dallevex.crypto.extension.whitelist;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.extension.PreOrderHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Priority;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Priority(100)
public class PreOrderWhiteListHandler implements PreOrderHandler {

    @Autowired
    UserSymbolWhiteListConfiguration whitelistConfigration;

    Map<Long, Set<String>> whitelist;

    @PostConstruct
    public void init() {
        Map<Long, Set<String>> map = new HashMap<>();
        whitelistConfigration.getWhitelist().forEach(c -> {
            Set<String> set = new HashSet<>(c.getSymbols());
            // If two entries share a user id, the later set replaces the earlier one.
            map.put(c.getUserId(), set);
        });
        this.whitelist = map;
    }

    @Override
    public void preProcess(String traceId, long userId, OrderType orderType, String symbol) {
        Set<String> set = this.whitelist.get(userId);
        // A user with no entry may trade any symbol, while a user whose entry has an empty set is
        // refused every symbol.
        if (set != null && !set.contains(symbol)) {
            throw new ApiException(ApiError.USER_CANNOT_TRADE, symbol,
                    "Symbol " + symbol + " is not allow to trade for current user.");
        }
    }

}
