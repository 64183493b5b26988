/*
 * Shows the deposit requests of one currency together with their results. listDeposits fills a
 * SearchDepositBean from the request. searchDepositRequests reads matching DepositRequest rows
 * from hdDb, and getDepositResultMap fetches the DepositResult rows with the same uniqueId values
 * from exDb. The view gets the request list and a map from uniqueId to result, so requests without
 * a result simply have no map entry.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.hd.model.DepositRequest;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.DepositResult;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/deposit")
public class DepositManageController extends AbstractManageController {

    @GetMapping(value = "/")
    public String index() {
        // Redirects to the first configured currency; an empty currency list would make get(0)
        // throw.
        return "redirect:/deposit/" + super.getCurrencyNames().get(0);
    }

    @GetMapping(value = "/{currency}")
    public ModelAndView listDeposits(@PathVariable("currency") String currency,
            @RequestParam(value = "blockHash", defaultValue = "") String blockHash,
            @RequestParam(value = "startBlockHeight", defaultValue = "0") long startBlockHeight,
            @RequestParam(value = "endBlockHeight", defaultValue = "0") long endBlockHeight) {
        var search = new DepositManageController.SearchDepositBean();
        search.currency = currency;
        search.blockHash = blockHash;
        search.startBlockHeight = startBlockHeight;
        search.endBlockHeight = endBlockHeight;
        // The bean is also passed to the view as "search", so the form can show the filters that
        // were used.
        List<DepositRequest> depositRequests = searchDepositRequests(search);
        return prepareModelAndView("deposit/deposits.html", MapUtil.of(
                "currency", currency,
                "currencies", super.getCurrencyNames(),
                "depositRequests", depositRequests,
                "depositResults", getDepositResultMap(depositRequests),
                "search", search
        ));
    }

    /**
     * The currency filter is always applied; an empty blockHash and heights of zero or less add no
     * condition. Both height bounds are inclusive: start 100 and end 200 match blocks 100 through
     * 200.
     */
    List<DepositRequest> searchDepositRequests(DepositManageController.SearchDepositBean bean) {
        Where<DepositRequest> where = hdDb.from(DepositRequest.class)
                .where("currency = ?", bean.currency);
        if (bean.blockHash != null && !bean.blockHash.isEmpty()) {
            where = where.and("blockHash = ?", bean.blockHash);
        }
        if (bean.startBlockHeight > 0) {
            where = where.and("blockHeight >= ?", bean.startBlockHeight);
        }
        if (bean.endBlockHeight > 0) {
            where = where.and("blockHeight <= ?", bean.endBlockHeight);
        }
        // No ordering is requested, so row order is whatever the database returns, capped at
        // DEFAULT_LIMIT rows.
        return where.limit(DEFAULT_LIMIT).list();
    }

    Map<String, DepositResult> getDepositResultMap(List<DepositRequest> requests) {
        // Returning early also avoids building an empty "IN ()" list, which SQL does not accept.
        if (requests.isEmpty()) {
            return Collections.emptyMap();
        }
        Object[] ids = requests.stream().map(r -> r.uniqueId).toArray();
        // One placeholder per id, e.g. three requests give "?, ?, ?"; the ids themselves are bound
        // as parameters in the same order.
        String in = String.join(", ", Arrays.stream(ids).map(id -> "?").toArray(String[]::new));
        String sql = String.format("SELECT * FROM %s WHERE uniqueId IN (" + in + ")",
                exDb.getTable(DepositResult.class));
        List<DepositResult> results = exDb.list(DepositResult.class, sql, ids);
        var map = new HashMap<String, DepositResult>();
        // Keyed by uniqueId; if two results share an id, the later one in the list replaces the
        // earlier.
        results.forEach(p -> map.put(p.uniqueId, p));
        return map;
    }

    public static class SearchDepositBean {

        public String currency;
        public String blockHash;
        public long startBlockHeight;
        public long endBlockHeight;
    }
}
