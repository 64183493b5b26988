/*
 * Serves the admin pages that search spot accounts, account flows and transfer requests, plus the
 * blank transfer form. Each handler copies its request parameters into a search bean, the bean
 * builds a WarpDb query against the exchange database, and the rows are passed with dropdown
 * option lists to a template through prepareModelAndView. Numeric parameters default to 0 and text
 * parameters to "", so every bean field is set and non-null before query runs.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.SpotAccountFlow;
import com.dallevex.crypto.store.model.TransferRequest;
import com.dallevex.crypto.symbol.Currency;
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
@RequestMapping("/account")
public class AccountManageController extends AbstractManageController {

	@GetMapping(value = "/")
	public ModelAndView list(@RequestParam(value = "id", defaultValue = "0") long id,
			@RequestParam(value = "userId", defaultValue = "0") long userId,
			@RequestParam(value = "currency", defaultValue = "") String currency,
			@RequestParam(value = "type", defaultValue = "") String type) {
		AccountSearchBean search = new AccountSearchBean();
		search.id = id;
		search.userId = userId;
		search.currency = currency;
		search.type = type;
		// The query runs on each page load, including the first visit with no filters, so the page
		// opens with the top rows by balance.
		List<SpotAccount> accounts = search.query(this.exDb);
		return prepareModelAndView("account/accounts.html",
				MapUtil.of("currencies", super.getCurrencyNames(), "types", getAccountTypes(), "accounts", accounts,
						"search", search));
	}

	@GetMapping(value = "/transfers")
	public ModelAndView listTransfers(@RequestParam(value = "id", defaultValue = "0") long id,
			@RequestParam(value = "startCreatedAt", defaultValue = "0") long startCreatedAt,
			@RequestParam(value = "endCreatedAt", defaultValue = "0") long endCreatedAt,
			@RequestParam(value = "currency", defaultValue = "") String currency,
			@RequestParam(value = "type", defaultValue = "") String type) {
		SearchTransferBean search = new SearchTransferBean();
		search.id = id;
		search.startCreatedAt = startCreatedAt;
		search.endCreatedAt = endCreatedAt;
		search.currency = currency;
		search.type = type;
		List<SpotAccountFlow> flows = search.query(this.exDb);
		// The flow type list offered for filtering comes from FlowType, whose names are what
		// SearchTransferBean passes to FlowType.valueOf.
		return prepareModelAndView("account/transfers.html", MapUtil.of("flows", flows, "search", search,
				"currencies", getCurrencyNames(), "flowTypes", getFlowTypes()));
	}

	@GetMapping(value = "/transfer_requests")
	public ModelAndView listTransferRequests(@RequestParam(value = "fromUserId", defaultValue = "0") long fromUserId,
			@RequestParam(value = "toUserId", defaultValue = "0") long toUserId,
			@RequestParam(value = "currency", defaultValue = "") String currency,
			@RequestParam(value = "type", defaultValue = "") String type) {
		SearchTransferRequestBean search = new SearchTransferRequestBean();

		search.fromUserId = fromUserId;
		search.toUserId = toUserId;
		search.currency = currency;
		search.type = type;
		List<TransferRequest> transferRequests = search.query(this.exDb);
		return prepareModelAndView("account/transfer_requests.html",
				MapUtil.of("transferRequests", transferRequests, "search", search, "currencies", getCurrencyNames(),
						"flowTypes", getFlowTypes()));

	}

	@GetMapping(value = "/transfer")
	public ModelAndView transfer() {
		return prepareModelAndView("account/transfer.html",
				MapUtil.of("currencies", getCurrencyNames(), "spotAccountTypes", getSpotAccountTypes()));
	}

	List<String> getFlowTypes() {
		// Keeps FlowType declaration order, unlike getAccountTypes, which sorts.
		return Arrays.stream(FlowType.values()).map(t -> t.name()).collect(Collectors.toList());
	}

	List<String> getSpotAccountTypes() {
		// Only account type names with the SPOT_ prefix are offered on the transfer form.
		return Arrays.stream(AccountType.values()).map(t -> t.name()).filter(t -> t.startsWith("SPOT_"))
				.collect(Collectors.toList());
	}

	// transfer request ////////////////////////
	public static class SearchTransferRequestBean {
		public long fromUserId;
		public long toUserId;
		public String currency;
		public String type;

		public List<TransferRequest> query(WarpDb exdb) {
			// The always-true id >= 0 condition gives a starting Where so each optional filter
			// below can be chained with and().
			Where<TransferRequest> where = exdb.from(TransferRequest.class).where("id >= ?", 0);
			if (fromUserId > 0) {
				where = where.and("fromUserId = ?", fromUserId);
			}
			if (toUserId > 0) {
				where = where.and("toUserId = ?", toUserId);
			}
			if (!currency.isEmpty()) {
				where = where.and("currency = ?", currency);
			}
			if (!type.isEmpty()) {
				where = where.and("flowType = ?", FlowType.valueOf(type));
			}
			// Newest requests first, capped at DEFAULT_LIMIT rows.
			return where.orderBy("createdAt").desc().limit(DEFAULT_LIMIT).list();
		}
	}

	// transfer ///////////////////
	public static class SearchTransferBean {

		public long id;
		public long startCreatedAt;
		public long endCreatedAt;
		public String currency;
		public String type;

		public List<SpotAccountFlow> query(WarpDb exdb) {
			// startCreatedAt is always applied; its default 0 keeps every row with a non-negative
			// createdAt.
			Where<SpotAccountFlow> where = exdb.from(SpotAccountFlow.class).where("createdAt >= ?", startCreatedAt);
			// The end bound is exclusive and used only when positive; for example start 1000 and
			// end 2000 select 1000 <= createdAt < 2000.
			if (endCreatedAt > 0) {
				where = where.and("createdAt < ?", endCreatedAt);
			}
			if (id > 0) {
				where = where.and("id = ?", id);
			}
			if (!currency.isEmpty()) {
				where = where.and("currency = ?", currency);
			}
			if (!type.isEmpty()) {
				where = where.and("flowType = ?", FlowType.valueOf(type));
			}
			return where.orderBy("createdAt").desc().limit(DEFAULT_LIMIT).list();
		}
	}

	// account //////////

	List<String> getAccountTypes() {
		return Arrays.stream(AccountType.values()).map(t -> t.name()).sorted().collect(Collectors.toList());
	}

	public static class AccountSearchBean {
		public long id;
		public long userId;
		public String currency;
		public String type;

		List<SpotAccount> query(WarpDb exDb) {
			// id > 0 is the always-true base condition that the optional filters chain onto.
			Where<SpotAccount> where = exDb.from(SpotAccount.class).where("id > ?", 0L);
			if (id > 0L) {
				// A positive id returns at once: userId, currency and type are ignored, and no
				// ordering or limit is applied.
				return where.and("id = ?", id).list();
			}
			if (userId > 0L) {
				where = where.and("userId = ?", userId);
			}
			if (!this.currency.isEmpty()) {
				// Called only for its check of the currency name; the result is discarded and the
				// raw string is what gets filtered on.
				Currency.valueOf(this.currency);
				where = where.and("currency = ?", this.currency);
			}
			if (!this.type.isEmpty()) {
				// Enum valueOf throws IllegalArgumentException for an unknown type name, so a bad
				// value fails before the query; the column is compared to the string itself.
				AccountType.valueOf(this.type);
				where = where.and("type = ?", this.type);
			}
			// Largest balances first, capped at DEFAULT_LIMIT rows.
			return where.orderBy("balance").desc().limit(DEFAULT_LIMIT).list();
		}
	}
}
