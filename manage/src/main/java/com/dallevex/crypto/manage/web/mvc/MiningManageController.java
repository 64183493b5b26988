/*
 * Shows mining data from exDb: individual mining results, daily mining reports and a status page.
 * Each search handler copies its request parameters into a search bean. The bean's query method
 * builds a Where from the set filters and returns at most DEFAULT_LIMIT rows, newest first. The
 * bean and the currency names go to the view alongside the rows, so the form can redisplay the
 * search.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.extension.ExtMiningReport;
import com.dallevex.crypto.store.model.extension.ExtMiningResult;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.WarpDb;
import com.dallevex.warpdb.Where;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/mining")
public class MiningManageController extends AbstractManageController {

    @GetMapping(value = "/")
    public ModelAndView listMiningResults(@RequestParam(value = "userId", defaultValue = "0") long userId,
            @RequestParam(value = "orderId", defaultValue = "0") long orderId,
            @RequestParam(value = "startCreatedAt", defaultValue = "0") long startCreatedAt,
            @RequestParam(value = "endCreatedAt", defaultValue = "0") long endCreatedAt,
            @RequestParam(value = "feeCurrency", defaultValue = "") String feeCurrency) {
        var search = new MiningManageController.SearchMiningResultBean();
        search.userId = userId;
        search.orderId = orderId;
        search.startCreatedAt = startCreatedAt;
        search.endCreatedAt = endCreatedAt;
        search.feeCurrency = feeCurrency;
        List<ExtMiningResult> miningResults = search.query(exDb);
        return prepareModelAndView("mining/mining_results.html",
                MapUtil.of("miningResults", miningResults, "search", search, "currencies", super.getCurrencyNames()));
    }

    @GetMapping(value = "/report")
    public ModelAndView listMiningReports(@RequestParam(value = "userId", defaultValue = "0") long userId,
            @RequestParam(value = "startDate", defaultValue = "") String startDate,
            @RequestParam(value = "endDate", defaultValue = "") String endDate,
            @RequestParam(value = "feeCurrency", defaultValue = "") String feeCurrency) {
        var search = new MiningManageController.SearchMiningReportBean();
        search.userId = userId;
        search.startDate = startDate;
        search.endDate = endDate;
        search.feeCurrency = feeCurrency;
        List<ExtMiningReport> miningReports = search.query(exDb);
        return prepareModelAndView("mining/mining_reports.html",
                MapUtil.of("miningReports", miningReports, "search", search, "currencies", super.getCurrencyNames()));
    }

    /**
     * Renders a fixed template with no model data.
     */
    @GetMapping(value = "/status")
    public ModelAndView miningStatus() {
        return prepareModelAndView("mining/mining_status.html");
    }

    /**
     * Result filters; createdAt bounds are numbers compared directly, and ids of zero or less are
     * ignored.
     */
    public static class SearchMiningResultBean {

        public long userId;
        public long orderId;
        public long startCreatedAt;
        public long endCreatedAt;
        public String feeCurrency;

        public List<ExtMiningResult> query(WarpDb exdb) {
            // The start bound is always applied and inclusive; the end bound is exclusive and
            // applies only when positive, e.g. start 1000 and end 2000 match createdAt 1000
            // through 1999.
            Where<ExtMiningResult> where = exdb.from(ExtMiningResult.class).where("createdAt >= ?", startCreatedAt);
            if (endCreatedAt > 0) {
                where = where.and("createdAt < ?", endCreatedAt);
            }
            // orderId and userId of zero or less add no condition.
            if (orderId > 0) {
                where = where.and("orderId = ?", orderId);
            }
            if (userId > 0) {
                where = where.and("userId = ?", userId);
            }
            // feeCurrency must be non-null; the request default "" skips this filter.
            if (!feeCurrency.isEmpty()) {
                where = where.and("feeCurrency = ?", feeCurrency);
            }
            // Newest createdAt first, capped at DEFAULT_LIMIT rows.
            return where
                    .orderBy("createdAt").desc()
                    .limit(DEFAULT_LIMIT)
                    .list();
        }
    }

    /**
     * Report filters; dates are bound as the given strings, and both bounds are inclusive.
     */
    public static class SearchMiningReportBean {

        public long userId;
        public String startDate;
        public String endDate;
        public String feeCurrency;

        public List<ExtMiningReport> query(WarpDb exdb) {
            // The constant condition gives a Where to start from, so each optional filter below
            // can be added with and().
            Where<ExtMiningReport> where = exdb.from(ExtMiningReport.class).where("id > ?", 0);
            if (userId > 0) {
                where = where.and("userId = ?", userId);
            }
            if (!startDate.isEmpty()) {
                where = where.and("reportDate >= ?", startDate);
            }
            if (!endDate.isEmpty()) {
                where = where.and("reportDate <= ?", endDate);
            }
            if (!feeCurrency.isEmpty()) {
                where = where.and("feeCurrency = ?", feeCurrency);
            }
            // Newest reportDate first, then userId and feeCurrency ascending within a date, capped
            // at DEFAULT_LIMIT rows.
            return where
                    .orderBy("reportDate").desc()
                    .orderBy("userId")
                    .orderBy("feeCurrency")
                    .limit(DEFAULT_LIMIT)
                    .list();
        }
    }
}
