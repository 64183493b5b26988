/*
 * Keeps an in-memory map from currency name to its sorted deposit rules and answers how many
 * confirmations a deposit needs. The map is loaded from the database at startup through init and
 * rebuilt on a schedule. Each rebuild makes a fresh map and swaps the volatile reference, so
 * callers of getDepositConfirms see either the old map or the new one whole. Virtual currencies
 * with no stored rows get a single default rule of DEFAULT_CONFIRMS starting at zero.
 */
package com.dallevex.crypto.wallet;

import com.dallevex.crypto.bean.DepositRuleBean;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.DepositRule;
import com.dallevex.crypto.symbol.Currency;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DepositRuleService extends AbstractDbService {

	/**
	 * Default confirms.
	 */
	public static final int DEFAULT_CONFIRMS = 50;

	/**
	 * Reload by interval.
	 */
	static final long REFRESH_TIME = 600000; // 10 minutes

	/**
	 * Return confirm count for currency name and value.
	 */
	public int getDepositConfirms(String currency, BigDecimal value) {
		// Returns the confirms of the first rule, in the list's sorted order, whose amount is at
		// or below value, so the result depends on how DepositRuleBean orders itself.
		DepositRules crs = this.rules.get(currency);
		for (DepositRuleBean rule : crs.rules) {
			// if value >= rule's amount return its confirms:
			if (value.compareTo(rule.amount) >= 0) {
				return rule.confirms;
			}
		}
		// Reached when value is below every rule's amount, e.g. a negative value for a currency
		// whose lowest rule starts at zero.
		throw new RuntimeException("Should not reach here.");
	}

	// local cache of DepositRule:
	volatile Map<String, DepositRules> rules = new HashMap<>();

	@PostConstruct
	public void init() {
		refresh();
	}

	/**
	 * Startup loading comes from init, so the first scheduled run waits one interval, and each
	 * later run starts 600000 ms after the previous one ends.
	 */
	@Scheduled(initialDelay = REFRESH_TIME, fixedDelay = REFRESH_TIME)
	public void refresh() {
		rules = loadDepositRules();
	}

	Map<String, DepositRules> loadDepositRules() {
		logger.info("refresh all deposit rules...");
		// load from database:
		List<DepositRule> list = db.from(DepositRule.class).list();
		// intialize:
		Map<String, DepositRules> map = new HashMap<>();
		for (DepositRule rule : list) {
			DepositRules crs = map.get(rule.currency);
			if (crs == null) {
				crs = new DepositRules();
				map.put(rule.currency, crs);
			}
			DepositRuleBean cr = new DepositRuleBean();
			cr.copyPropertiesFrom(rule);
			crs.add(cr);
		}
		logger.info("{} rules loaded.", list.size());

		for (Map.Entry<String, DepositRules> entry : map.entrySet()) {
			logger.info("rule for {}: {}", entry.getKey(), entry.getValue());
		}

		// default rule for virtual currencies without rules: DEFAULT_CONFIRMS if value is 0 or above:
		for (Currency currency : Currency.values()) {
			if (currency.isVirtual() && !map.containsKey(currency.getName())) {
				DepositRuleBean cr = new DepositRuleBean();
				cr.amount = BigDecimal.ZERO;
				cr.confirms = DEFAULT_CONFIRMS;
				DepositRules crs = new DepositRules();
				crs.add(cr);
				logger.warn("add default rule for {}: {}", currency.getName(), crs);
				map.put(currency.getName(), crs);
			}
		}
		return map;
	}

}
