/*
 * Backs the admin withdrawal pages: a redirect to the first currency, an audit page for one
 * request with the user's recent history, and a list view that runs in three modes. Waiting mode
 * reads pending WithdrawRequest rows from exDb. Internal and default modes read
 * InternalWithdrawRequest or SyncWithdrawRequest rows from hdDb and batch-load their WithdrawTx
 * rows; default mode also loads the linked WithdrawRequest rows from exDb. Every mode fills the
 * same withdraws.html model keys and uses empty maps where a mode has no data.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.enums.WithdrawStatus;
import com.dallevex.crypto.hd.model.AbstractWithdrawRequest;
import com.dallevex.crypto.hd.model.InternalWithdrawRequest;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.hd.model.WithdrawTx;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.WithdrawRequest;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.util.DateTimeUtil;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/withdraw")
public class WithdrawManageController extends AbstractManageController {

	@GetMapping("/")
	public String index() {
		List<String> currencies = super.getCurrencyNames();
		// Redirects to the first name returned by getCurrencyNames. An empty list makes get(0)
		// throw IndexOutOfBoundsException.
		return "redirect:/withdraw/" + currencies.get(0);
	}

	@PostMapping("/audit/{id}/{approved}")
	public ModelAndView doAudit(@PathVariable("id") long withdrawId,
			@PathVariable("approved") boolean approved) {
		WithdrawRequest request = exDb.get(WithdrawRequest.class, withdrawId);
		if (request.status != WithdrawStatus.SUBMITTED && request.status != WithdrawStatus.WAITING_FOR_APPROVAL) {
			return new ModelAndView("redirect:/withdraw/audit/" + withdrawId);
		}
		return new ModelAndView("redirect:/withdraw/audit/" + withdrawId);
	}

	@GetMapping("/audit/{id}")
	public ModelAndView showAudit(@PathVariable("id") long withdrawId) {
		WithdrawRequest request = exDb.get(WithdrawRequest.class, withdrawId);
		UserProfile userProfile = uiDb.get(UserProfile.class, request.userId);
		// This is the start of the day two days before today in the configured zone, converted
		// from epoch seconds to milliseconds. The history therefore covers today and the two
		// previous calendar days.
		long fromTime = DateTimeUtil.getLocalDate().minusDays(2).atStartOfDay(DateTimeUtil.getZoneId()).toEpochSecond()
				* 1000;
		// Lists the same user's history, newest id first, with no row limit.
		List<WithdrawRequest> withdraws = exDb.from(WithdrawRequest.class)
				.where("createdAt > ? AND userId = ?", fromTime, request.userId).orderBy("id").desc().list();
		return prepareModelAndView("withdraw/withdraws_audit.html", MapUtil.of("currentRequest", request, "historyWithdraws",
				withdraws, "userProfile", userProfile));
	}

	@GetMapping("/{currency}")
	public ModelAndView list(@PathVariable("currency") String currency,
			@RequestParam(value = "waiting", defaultValue = "false") boolean waiting,
			@RequestParam(value = "internal", defaultValue = "false") boolean internal,
			@RequestParam(value = "userId", defaultValue = "0") long userId,
			@RequestParam(value = "status", defaultValue = "") String status,
			@RequestParam(value = "tx", defaultValue = "") String tx) {
		WithdrawSearchBean search = new WithdrawSearchBean();
		search.currency = currency;
		search.waiting = waiting;
		search.internal = internal;
		search.userId = userId;
		search.status = status;
		search.tx = tx;
		// Waiting mode uses only userId from the search, and currency, status and tx are not
		// applied.
		if (waiting) {
			List<WithdrawRequest> userWithdrawRequests = getWaitingWithdrawRequests(search);
			List<SyncWithdrawRequest> syncWithdrawRequests = userWithdrawRequests.stream().map(req -> {
				// Each pending WithdrawRequest is wrapped in a SyncWithdrawRequest that carries
				// only withdrawRequestId, and its getToAddress returns an empty string. This lets
				// the template render these rows the same way as synced ones, through the
				// userWithdrawRequests map.
				SyncWithdrawRequest sync = new SyncWithdrawRequest() {
					@Override
					public String getToAddress() {
						return "";
					}
				};
				sync.withdrawRequestId = req.id;
				return sync;
			}).collect(Collectors.toList());
			Map<Long, WithdrawRequest> userWithdrawRequestMap = userWithdrawRequests.stream()
					.collect(Collectors.toMap(r -> r.id, r -> r));
			return prepareModelAndView("withdraw/withdraws.html", MapUtil.of("withdrawRequests", syncWithdrawRequests,
					"withdrawTxs", Collections.emptyMap(), "userWithdrawRequests", userWithdrawRequestMap, "search",
					search, "currencies", super.getCurrencyNames(), "currency", currency, "statusNames",
					getWithdrawStatusNames()));
		}
		// Internal mode has no linked exchange requests, so userWithdrawRequests is an empty map.
		if (internal) {
			List<InternalWithdrawRequest> internalWithdrawRequests = searchWithdrawRequests(search);
			return prepareModelAndView("withdraw/withdraws.html", MapUtil.of("withdrawRequests",
					internalWithdrawRequests, "withdrawTxs", getWithdrawTxMap(internalWithdrawRequests),
					"userWithdrawRequests", Collections.emptyMap(), "search", search, "currencies",
					super.getCurrencyNames(), "currency", currency, "statusNames", getWithdrawStatusNames()));
		}
		// Default mode reads SyncWithdrawRequest rows from hdDb and joins each one in memory to
		// its exDb WithdrawRequest by withdrawRequestId.
		List<SyncWithdrawRequest> syncWithdrawRequests = searchWithdrawRequests(search);
		Map<Long, WithdrawRequest> userWithdrawRequestMap = getUserWithdrawRequestMap(syncWithdrawRequests);
		return prepareModelAndView("withdraw/withdraws.html",
				MapUtil.of("withdrawRequests", syncWithdrawRequests, "withdrawTxs",
						getWithdrawTxMap(syncWithdrawRequests), "userWithdrawRequests", userWithdrawRequestMap,
						"search", search, "currencies", super.getCurrencyNames(), "currency", currency, "statusNames",
						getWithdrawStatusNames()));
	}

	/**
	 * Names are returned in SyncWithdrawStatus declaration order, unsorted.
	 */
	String[] getWithdrawStatusNames() {
		return Arrays.stream(SyncWithdrawStatus.values()).map(v -> v.name()).toArray(String[]::new);
	}

	/**
	 * Pending means SUBMITTED or WAITING_FOR_APPROVAL. Results come oldest id first, capped at
	 * DEFAULT_LIMIT.
	 */
	List<WithdrawRequest> getWaitingWithdrawRequests(WithdrawSearchBean search) {
		Where<WithdrawRequest> where = exDb.from(WithdrawRequest.class)
				.where("(status = ? OR status = ?)", WithdrawStatus.SUBMITTED, WithdrawStatus.WAITING_FOR_APPROVAL);
		if (search.userId > 0) {
			where = where.and("userId = ?", search.userId);
		}
		return where.orderBy("id").limit(DEFAULT_LIMIT).list();
	}

	Map<Long, WithdrawRequest> getUserWithdrawRequestMap(List<SyncWithdrawRequest> syncWithdrawRequests) {
		if (syncWithdrawRequests.isEmpty()) {
			return Collections.emptyMap();
		}
		// There is one placeholder per withdrawRequestId, and toMap keys the result by
		// WithdrawRequest id.
		Object[] ids = syncWithdrawRequests.stream().map(r -> r.withdrawRequestId).toArray();
		String in = String.join(", ", Arrays.stream(ids).map(id -> "?").toArray(String[]::new));
		String sql = String.format("SELECT * FROM %s WHERE id IN (%s)",
				exDb.getTable(WithdrawRequest.class), in);
		return exDb.list(WithdrawRequest.class, sql, ids).stream().collect(Collectors.toMap(req -> req.id, req -> req));
	}

	Map<Long, WithdrawTx> getWithdrawTxMap(List<? extends AbstractWithdrawRequest> withdrawRequests) {
		if (withdrawRequests.isEmpty()) {
			return Collections.emptyMap();
		}
		// Only positive withdrawTxId values are looked up. When no request has one, the method
		// returns an empty map without querying hdDb.
		Object[] txIds = withdrawRequests.stream().map(req -> req.withdrawTxId).filter(tid -> tid > 0).toArray();
		if (txIds.length == 0) {
			return Collections.emptyMap();
		}
		String in = String.join(", ", Arrays.stream(txIds).map(tid -> "?").toArray(String[]::new));
		String sql = String.format("SELECT * FROM %s WHERE id IN (%s)",
				hdDb.getTable(WithdrawTx.class), in);
		return hdDb.list(WithdrawTx.class, sql, txIds).stream().collect(Collectors.toMap(wtx -> wtx.id, wtx -> wtx));
	}

	@SuppressWarnings("unchecked")
	<T> List<T> searchWithdrawRequests(WithdrawSearchBean search) {
		// The table follows search.internal, and the caller's declared element type fixes T
		// through the unchecked cast. A caller must therefore expect InternalWithdrawRequest when
		// internal is true and SyncWithdrawRequest otherwise.
		final Class<? extends AbstractWithdrawRequest> clazz = search.internal ? InternalWithdrawRequest.class
				: SyncWithdrawRequest.class;
		// The condition id > 0 gives the optional and() filters a base to chain onto. This method
		// filters only on currency, status and tx.
		Where<? extends AbstractWithdrawRequest> where = hdDb.from(clazz).where("id > ?", 0L);
		if (!search.currency.isEmpty()) {
			where = where.and("currency = ?", search.currency);
		}
		// SyncWithdrawStatus.valueOf throws IllegalArgumentException for an unknown name.
		if (!search.status.isEmpty()) {
			where = where.and("status = ?", SyncWithdrawStatus.valueOf(search.status));
		}
		if (!search.tx.isEmpty()) {
			where = where.and("tx = ?", search.tx);
		}
		return (List<T>) where.orderBy("id").desc().limit(DEFAULT_LIMIT).list();
	}

	List<InternalWithdrawRequest> searchInternalWithdrawRequests(WithdrawSearchBean search) {
		// Applies the same filters as searchWithdrawRequests plus userId, but reads
		// InternalWithdrawRequest from exDb.
		Where<InternalWithdrawRequest> where = exDb.from(InternalWithdrawRequest.class).where("id > ?", 0L);
		if (search.userId > 0) {
			where = where.and("userId = ?", search.userId);
		}
		if (!search.currency.isEmpty()) {
			where = where.and("currency = ?", search.currency);
		}
		if (!search.status.isEmpty()) {
			where = where.and("status = ?", SyncWithdrawStatus.valueOf(search.status));
		}
		if (!search.tx.isEmpty()) {
			where = where.and("tx = ?", search.tx);
		}
		return where.orderBy("id").desc().limit(DEFAULT_LIMIT).list();
	}

	/**
	 * Holds the list parameters and is passed to the view as search, so the form can show the
	 * current filters.
	 */
	public static class WithdrawSearchBean {
		public long userId;
		public boolean waiting;
		public boolean internal;
		public String currency;
		public String status;
		public String tx;
	}
}
