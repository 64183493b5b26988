/*
 * Base class for management web controllers that supplies injected REST clients and databases
 * (manage, exchange, UI and HD) plus helpers for building views. Each prepareModelAndView variant
 * adds the caller's model first and then the global entries from addGlobalModel, so a same-named
 * caller key is overwritten by the global one. The global entries come from ManageContext's
 * current manager, so the view helpers depend on a manager being set for the request.
 */
package com.dallevex.crypto.manage.web.mvc.support;

import com.dallevex.crypto.Modules;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.manage.model.Manager;
import com.dallevex.crypto.manage.web.ManageContext;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.crypto.symbol.SymbolLoader;
import com.dallevex.warpdb.WarpDb;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractManageController {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected static final int DEFAULT_LIMIT = 100;

	@Autowired
	@Qualifier("EX_REST_CLIENT")
	protected RestClient exRestClient;

	@Autowired
	@Qualifier("UI_REST_CLIENT")
	protected RestClient uiRestClient;

	@Autowired
	protected WarpDb manageDb;

	@Autowired
	@Qualifier("EX_WARP_DB")
	protected WarpDb exDb;

	@Autowired
	@Qualifier("UI_WARP_DB")
	protected WarpDb uiDb;

	@Autowired
	@Qualifier("HD_WARP_DB")
	protected WarpDb hdDb;

	@Autowired
	SymbolLoader symbolLoader;

	@Autowired
	ZoneId zoneId;

	protected Manager getCurrentManager() {
		return ManageContext.getRequiredCurrentManager();
	}

	/**
	 * Loaded once per class; getAccessibleModules keeps this order and drops modules the manager
	 * cannot read.
	 */
	static String[] modules = Modules.asStrings();

	protected String[] getAccessibleModules(Manager m) {
		return Arrays.stream(modules).filter(module -> m.hasReadPermission(module)).toArray(String[]::new);
	}

	/**
	 * Add global model for each model view.
	 */
	protected void addGlobalModel(ModelAndView mv) {
		Manager m = ManageContext.getRequiredCurrentManager();
		mv.addObject("__manager__", m);
		mv.addObject("__modules__", getAccessibleModules(m));
		mv.addObject("__time__", System.currentTimeMillis());
		mv.addObject("__zoneId__", zoneId);
		// Computed on each render, so daylight-saving changes in zoneId are reflected.
		mv.addObject("__zoneOffset__", getZoneOffset());
	}

	protected ModelAndView prepareModelAndView(String view, Map<String, Object> model) {
		ModelAndView mv = new ModelAndView(view);
		mv.addAllObjects(model);
		addGlobalModel(mv);
		return mv;
	}

	protected ModelAndView prepareModelAndView(String view) {
		ModelAndView mv = new ModelAndView(view);
		addGlobalModel(mv);
		return mv;
	}

	protected ModelAndView prepareModelAndView(String view, String key, Object value) {
		ModelAndView mv = new ModelAndView(view);
		mv.addObject(key, value);
		addGlobalModel(mv);
		return mv;
	}

	/**
	 * Pattern "Z" yields the offset as +HHMM, for example "+0800" for a zone eight hours ahead of
	 * UTC.
	 */
	private String getZoneOffset() {
		ZonedDateTime dt = LocalDateTime.now().atZone(zoneId);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("Z", Locale.US);
		return dt.format(f);
	}

	protected List<String> getCurrencyNames() {
		// Reads every currency row and returns the names in natural String order; an empty table
		// gives an empty list.
		List<CurrencyEntity> currencies = exDb.from(CurrencyEntity.class).list();
		return currencies.stream().map(c -> c.name).sorted().collect(Collectors.toList());
	}

	protected List<String> getSymbolNames() {
		List<SymbolEntity> symbols = exDb.from(SymbolEntity.class).list();
		return symbols.stream().map(SymbolEntity::getName).sorted().collect(Collectors.toList());
	}

	protected List<String> getUserTypes() {
		// Enum constant names in declaration order, not sorted.
		return Arrays.stream(UserType.values()).map(t -> t.name()).collect(Collectors.toList());
	}

}
