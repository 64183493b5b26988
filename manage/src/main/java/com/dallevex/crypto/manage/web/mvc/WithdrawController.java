/*
 * Lists withdraw requests for one currency on the manage page. list copies the query parameters
 * into a WithdrawSearchBean. Its internal flag picks whether InternalWithdrawRequest or
 * SyncWithdrawRequest rows are read from hdDb. It then batch-loads the linked WithdrawTx rows from
 * hdDb and, for sync requests, the WithdrawRequest rows from exDb. Both sets are keyed by id so
 * the view can look them up per row. searchInternalWithdrawRequests applies the same filters to
 * InternalWithdrawRequest rows in exDb.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.WithdrawStatus;
import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.WithdrawRequest;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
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
@RequestMapping("/withdraw")
public class WithdrawController extends AbstractManageController {

    /**
     * Redirects to the first currency name, so the list page always has a currency in its path.
     */
    @GetMapping("/")
    public String index() {
        List<String> currencies = super.getCurrencyNames();
        return "redirect:/withdraw/" + currencies.get(0);
    }

    /**
     * The defaults of 0 and "" each mean "no filter" in searchWithdrawRequests. The bean is also
     * passed to the view as "search" so the form can show the current filters.
     */
    @GetMapping("/{currency}")
    public ModelAndView list(@PathVariable("currency") String currency,
            @RequestParam(value = "internal", defaultValue = "false") boolean internal,
            @RequestParam(value = "id", defaultValue = "0") long id,
            @RequestParam(value = "userId", defaultValue = "0") long userId,
            @RequestParam(value = "status", defaultValue = "") String status,
            @RequestParam(value = "tx", defaultValue = "") String tx) {
        WithdrawSearchBean search = new WithdrawSearchBean();
        search.currency = currency;
        search.internal = internal;
        search.id = id;
        search.userId = userId;
        search.status = status;
        search.tx = tx;
        if (internal) {
            // The generic result type is inferred from the variable, and it matches the class that
            // search.internal selects in searchWithdrawRequests.
            List<InternalWithdrawRequest> internalWithdrawRequest = searchWithdrawRequests(search);
            Map<Long, WithdrawTx> withdrawTxMap = getWithdrawTxMap(internalWithdrawRequest);
            return prepareModelAndView("withdraw/withdraws.html",
                    MapUtil.of("internalWithdrawRequest", internalWithdrawRequest, "withdrawTxMap", withdrawTxMap,
                            "search", search, "currencies", super.getCurrencyNames(), "currency", currency));
        } else {
            List<SyncWithdrawRequest> syncWithdrawRequests = searchWithdrawRequests(search);
            Map<Long, WithdrawRequest> withdrawRequestMap = getWithdrawRequestMap(syncWithdrawRequests);
            Map<Long, WithdrawTx> withdrawTxMap = getWithdrawTxMap(syncWithdrawRequests);
            return prepareModelAndView("withdraw/withdraws.html",
                    MapUtil.of("syncWithdrawRequests", syncWithdrawRequests, "withdrawRequestMap", withdrawRequestMap,
                            "withdrawTxMap", withdrawTxMap, "search", search, "currencies", super.getCurrencyNames(),
                            "currency", currency));
        }
    }

    /**
     * Builds one placeholder per id. For example, three requests give "id in (?, ?, ?)" with the
     * three ids as arguments. Ids with no matching row are simply absent from the map, and
     * duplicate ids collapse to one entry.
     */
    Map<Long, WithdrawRequest> getWithdrawRequestMap(List<SyncWithdrawRequest> syncWithdrawRequests) {
        Object[] ids = syncWithdrawRequests.stream().map(r -> r.withdrawRequestId).toArray();
        Map<Long, WithdrawRequest> map = new HashMap<>();
        // an empty "in ()" clause is not valid SQL
        if (ids.length == 0) {
            return map;
        }
        String in = String.join(", ", Arrays.stream(ids).map(id -> "?").toArray(String[]::new));
        List<WithdrawRequest> results = this.exDb.from(WithdrawRequest.class).where("id in (" + in + ")", ids).list();
        results.forEach(req -> map.put(req.id, req));
        return map;
    }

    Map<Long, WithdrawTx> getWithdrawTxMap(List<? extends AbstractWithdrawRequest> xWithdrawRequest) {
        // Only transaction ids above 0 are looked up, so requests without a transaction have no
        // entry in the map.
        Object[] txIds = xWithdrawRequest.stream().map(req -> req.withdrawTxId).filter(tid -> tid > 0).toArray();
        Map<Long, WithdrawTx> map = new HashMap<>();
        // an empty "in ()" clause is not valid SQL
        if (txIds.length == 0) {
            return map;
        }
        String in = String.join(", ", Arrays.stream(txIds).map(tid -> "?").toArray(String[]::new));
        // Withdraw transactions are read from hdDb, while the WithdrawRequest rows above come from
        // exDb.
        List<WithdrawTx> txList = this.hdDb.from(WithdrawTx.class).where("id in (" + in + ")", txIds).list();
        txList.forEach(wtx -> map.put(wtx.id, wtx));
        return map;
    }

    /**
     * The row class is chosen at runtime, so the result is cast unchecked. Callers must expect the
     * type that search.internal selects. "id > 0" gives a base clause that the optional and()
     * filters can chain onto. A positive id returns that exact row and ignores the other filters.
     * String fields must be non-null, because isEmpty() is called on them. WithdrawStatus.valueOf
     * throws for a status that names no constant.
     */
    @SuppressWarnings("unchecked")
    <T> List<T> searchWithdrawRequests(WithdrawSearchBean search) {
        Class<? extends AbstractWithdrawRequest> clazz = search.internal ? InternalWithdrawRequest.class
                : SyncWithdrawRequest.class;
        Where<? extends AbstractWithdrawRequest> where = this.hdDb.from(clazz).where("id > ?", 0L);
        if (search.id > 0) {
            return (List<T>) where.and("id = ?", search.id).list();
        }
        if (search.userId > 0) {
            where = where.and("userId = ?", search.userId);
        }
        if (!search.currency.isEmpty()) {
            where = where.and("currency = ?", search.currency);
        }
        if (!search.status.isEmpty()) {
            where = where.and("status = ?", WithdrawStatus.valueOf(search.status));
        }
        if (!search.tx.isEmpty()) {
            where = where.and("tx = ?", search.tx);
        }
        // Returns at most the 100 newest matches by id.
        return (List<T>) where.orderBy("id").desc().limit(100).list();
    }

    /**
     * Same filter rules as searchWithdrawRequests, but fixed to InternalWithdrawRequest and
     * queried from exDb instead of hdDb.
     */
    List<InternalWithdrawRequest> searchInternalWithdrawRequests(WithdrawSearchBean search) {
        Where<InternalWithdrawRequest> where = this.exDb.from(InternalWithdrawRequest.class).where("id > ?", 0L);
        if (search.id > 0) {
            return where.and("id = ?", search.id).list();
        }
        if (search.userId > 0) {
            where = where.and("userId = ?", search.userId);
        }
        if (!search.currency.isEmpty()) {
            where = where.and("currency = ?", search.currency);
        }
        if (!search.status.isEmpty()) {
            where = where.and("status = ?", WithdrawStatus.valueOf(search.status));
        }
        if (!search.tx.isEmpty()) {
            where = where.and("tx = ?", search.tx);
        }
        return where.orderBy("id").desc().limit(100).list();
    }

    /**
     * Carries the list filters. Zero numeric fields and empty strings mean the filter is not
     * applied.
     */
    public static class WithdrawSearchBean {
        public long id;
        public long userId;
        public boolean internal;
        public String currency;
        public String status;
        public String tx;

    }
}
