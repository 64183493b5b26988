/*
 * Serves a management page that lists price bars for one symbol and bar type, optionally bounded
 * by start time. listBars fills in a default symbol, copies the request parameters into
 * SearchBarBean, and runs its query against the exchange database. The results go to the bars view
 * with the sorted type names and the symbol names.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.BarType;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.Bar;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.WarpDb;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/bar")
public class BarManageController extends AbstractManageController {

	/**
	 * With no symbol given, the first entry of Symbol.values() is used. type defaults to K_1_DAY.
	 */
	@GetMapping(value = "/")
	public ModelAndView listBars(@RequestParam(value = "type", defaultValue = "K_1_DAY") BarType type,
			@RequestParam(value = "startAt", defaultValue = "0") long startAt,
			@RequestParam(value = "endAt", defaultValue = "0") long endAt,
			@RequestParam(value = "symbol", defaultValue = "") String symbol) {
		// The fallback means the query always has a concrete symbol to match, and the form shows
		// which one was chosen.
		if (symbol.isEmpty()) {
			symbol = Symbol.values().get(0).name;
		}
		SearchBarBean search = new SearchBarBean();
		search.startAt = startAt;
		search.endAt = endAt;
		search.symbol = symbol;
		search.type = type;
		List<Bar> bars = search.query(this.exDb);
		// The dropdown lists type names alphabetically rather than in enum declaration order.
		String[] types = Arrays.stream(BarType.values()).map(Enum::name).sorted().toArray(String[]::new);
		return prepareModelAndView("bar/bars.html",
				MapUtil.of("search", search, "bars", bars, "types", types, "symbols", super.getSymbolNames()));
	}

	/**
	 * The bean is also handed to the view as "search", so the page can show the filters that were
	 * actually applied, including a defaulted symbol.
	 */
	public static class SearchBarBean {
		public long startAt;
		public long endAt;
		public String symbol;
		public BarType type;

		public List<Bar> query(WarpDb exdb) {
			// Symbol and type always filter. startAt is inclusive, endAt is exclusive, and 0
			// disables either bound.
			Where<Bar> where = exdb.from(Bar.class).where("symbol = ? AND type = ?", this.symbol, this.type);
			if (startAt > 0) {
				where = where.and("startTime >= ?", startAt);
			}
			if (endAt > 0) {
				where = where.and("startTime < ?", endAt);
			}
			// Oldest first, so with no startAt the page shows the earliest 100 bars.
			return where.orderBy("startTime").limit(DEFAULT_LIMIT).list();
		}

	}
}
