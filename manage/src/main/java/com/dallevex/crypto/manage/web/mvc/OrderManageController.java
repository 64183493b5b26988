/*
 * Serves the admin order search page. Request parameters are copied into a SearchOrderBean, whose
 * query builds a filtered list of at most 1000 orders from exDb, newest first. The view receives
 * the orders, the bean itself so the form can redisplay the current filters, and the symbol and
 * status choices.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.WarpDb;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/order")
public class OrderManageController extends AbstractManageController {

	@GetMapping(value = "/")
	public ModelAndView list(@RequestParam(value = "id", defaultValue = "0") long id,
			@RequestParam(value = "userId", defaultValue = "0") long userId,
			@RequestParam(value = "startCreatedAt", defaultValue = "0") long startCreatedAt,
			@RequestParam(value = "endCreatedAt", defaultValue = "0") long endCreatedAt,
			@RequestParam(value = "symbol", defaultValue = "") String symbol,
			@RequestParam(value = "status", defaultValue = "") String status) {
		// Parameters default to 0 or an empty string, and query reads either one as meaning no
		// filter for that field.
		SearchOrderBean search = new SearchOrderBean();
		search.id = id;
		search.userId = userId;
		search.startCreatedAt = startCreatedAt;
		search.endCreatedAt = endCreatedAt;
		search.symbol = symbol;
		search.status = status;
		List<Order> orders = search.query(exDb);
		return prepareModelAndView("order/orders.html",
				MapUtil.of("orders", orders, "search", search, "symbols", getSymbolNames(), "statusNames", getStatusNames()));
	}

	/**
	 * Status names come from the OrderStatus enum and are sorted alphabetically rather than kept
	 * in declaration order.
	 */
	List<String> getStatusNames() {
		return Arrays.stream(OrderStatus.values()).map(Enum::name).sorted().collect(Collectors.toList());
	}

	public static class SearchOrderBean {

		public long id;
		public long userId;
		public long startCreatedAt;
		public long endCreatedAt;
		public String symbol;
		public String status;

		public List<Order> query(WarpDb db) {
			// startCreatedAt is always applied. With the default of 0 it matches every row whose
			// createdAt is 0 or more, and it gives the later and() calls a base to chain onto.
			Where<Order> where = db.from(Order.class).where("createdAt >= ?", startCreatedAt);
			if (endCreatedAt > 0) {
				where = where.and("createdAt < ?", endCreatedAt);
			}
			if (id > 0) {
				where = where.and("id = ?", id);
			}
			if (userId > 0) {
				where = where.and("userId = ?", userId);
			}
			// The result of Symbol.valueOf is discarded, and the filter compares the raw symbol
			// string.
			if (!this.symbol.isEmpty()) {
				Symbol.valueOf(this.symbol);
				where = where.and("symbol = ?", this.symbol);
			}
			// OrderStatus.valueOf throws IllegalArgumentException for a name that is not a
			// constant, so an unknown status fails the request before any query runs.
			if (!status.isEmpty()) {
				where = where.and("status = ?", OrderStatus.valueOf(status));
			}
			return where.orderBy("createdAt").desc().limit(1000).list();
		}
	}
}
