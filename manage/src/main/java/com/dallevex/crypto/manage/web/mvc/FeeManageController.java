/*
 * Serves fee pages from exDb. The root path redirects to the symbol fee rates. /{type} lists one
 * of three fee-rate tables ordered by start time, and /reports lists fee reports filtered through
 * SearchFeeReportBean. Spring prefers the literal paths /fees and /reports over the /{type}
 * pattern, so those two never reach listTypeOfFeeRates.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.FeeReport;
import com.dallevex.crypto.store.model.LevelFeeRate;
import com.dallevex.crypto.store.model.SymbolFeeRate;
import com.dallevex.crypto.store.model.UserFeeRate;
import com.dallevex.crypto.store.model.base.AbstractFeeRate;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.WarpDb;
import com.dallevex.warpdb.Where;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/fee")
public class FeeManageController extends AbstractManageController {

    @GetMapping(value = "/")
    public String listFeeRates() {
        return "redirect:/fee/symbol";
    }

    @GetMapping(value = "/fees")
    public ModelAndView getSysFee() {
        // Renders a fixed template with no model data.
        return prepareModelAndView("fee/fees.html");
    }

    @GetMapping(value = "/reports")
    public ModelAndView getSysFeeReport(@RequestParam(value = "userId", defaultValue = "0") long userId,
            @RequestParam(value = "startDate", defaultValue = "") String startDate,
            @RequestParam(value = "endDate", defaultValue = "") String endDate,
            @RequestParam(value = "feeCurrency", defaultValue = "") String feeCurrency) {
        var search = new FeeManageController.SearchFeeReportBean();
        search.startDate = startDate;
        search.endDate = endDate;
        search.feeCurrency = feeCurrency;
        // Empty strings from the request defaults make the bean skip those filters.
        List<FeeReport> feeReports = search.query(exDb);
        return prepareModelAndView("fee/fee_reports.html", MapUtil.of("search", search, "feeReports", feeReports));
    }

    @GetMapping(value = "/{type}")
    public ModelAndView listTypeOfFeeRates(@PathVariable("type") String type) {
        // Each branch returns a different AbstractFeeRate subtype, hence the wildcard type.
        List<? extends AbstractFeeRate> feeRates;
        switch (type) {
        case "symbol":
            // Sorted by startTime first, then by the table's own key (symbol, level or userId)
            // within the same start time.
            feeRates = exDb.from(SymbolFeeRate.class).orderBy("startTime").orderBy("symbol").list();
            break;
        case "level":
            feeRates = exDb.from(LevelFeeRate.class).orderBy("startTime").orderBy("level").list();
            break;
        case "user":
            feeRates = exDb.from(UserFeeRate.class).orderBy("startTime").orderBy("userId").list();
            break;
        default:
            // Any type other than symbol, level or user fails the request with
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid fee type: " + type);
        }
        return prepareModelAndView("fee/fee_rates.html", MapUtil.of("type", type, "feeRates", feeRates));
    }

    /**
     * Holds the report filters and turns them into a query; the fields also echo back to the form
     * as "search".
     */
    public static class SearchFeeReportBean {

        public String startDate;
        public String endDate;
        public String feeCurrency;

        public List<FeeReport> query(WarpDb exdb) {
            // The constant condition gives a Where to start from, so every optional filter below
            // can be added with and().
            Where<FeeReport> where = exdb.from(FeeReport.class).where("id > ?", 0);
            // The fields must be non-null; the controller sets them from defaults of "". Dates are
            // bound as the given strings and both bounds are inclusive.
            if (!startDate.isEmpty()) {
                where = where.and("reportDate >= ?", startDate);
            }
            if (!endDate.isEmpty()) {
                where = where.and("reportDate <= ?", endDate);
            }
            if (!feeCurrency.isEmpty()) {
                where = where.and("feeCurrency = ?", feeCurrency);
            }
            // Newest reportDate first, then feeCurrency ascending within a date, capped at
            // DEFAULT_LIMIT rows.
            return where
                    .orderBy("reportDate").desc()
                    .orderBy("feeCurrency")
                    .limit(DEFAULT_LIMIT)
                    .list();
        }
    }
}
