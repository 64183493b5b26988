/*
 * Serves the currency admin pages: the currency list and the create form are built from
 * CurrencyEntity rows in the exchange database. Withdraw and deposit rules are instead fetched
 * over HTTP from the exchange's /manage/currency endpoints through exRestClient, then shown in
 * their edit forms. getCurrencies, ordered by name, feeds both the list page and the create form
 * options.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.bean.DepositRuleBean;
import com.dallevex.crypto.bean.WithdrawRuleBean;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.util.MapUtil;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/currency")
public class CurrencyManageController extends AbstractManageController {

	@GetMapping(value = "/")
	public ModelAndView list() {
		return prepareModelAndView("currency/currencies.html", "currencies", getCurrencies());
	}

	@GetMapping(value = "/create")
	public ModelAndView createCurrency() {
		List<CurrencyEntity> currencies = getCurrencies();
		// Alias targets are non-token currencies whose own addressAliasTo is empty, so a new
		// currency can only alias a currency that does not itself alias another.
		CurrencyEntity[] addressAliasToCurrencies = currencies.stream()
				.filter(c -> !c.token && c.addressAliasTo.isEmpty()).toArray(CurrencyEntity[]::new);
		// Any non-token currency may be chosen as the chain a new token is issued on.
		CurrencyEntity[] tokenIssuesOnCurrencies = currencies.stream().filter(c -> !c.token)
				.toArray(CurrencyEntity[]::new);
		return prepareModelAndView("currency/currency_form.html",
				MapUtil.of("addressAliasToCurrencies", addressAliasToCurrencies, "tokenIssuesOnCurrencies",
						tokenIssuesOnCurrencies));
	}

	@GetMapping(value = "/{currency}/withdraw/rule")
	public ModelAndView getWithdrawRules(@PathVariable("currency") String currency) {
		// A single rule object is fetched for the currency named in the path.
		WithdrawRuleBean rule = exRestClient.get(WithdrawRuleBean.class,
				"/manage/currency/" + currency + "/withdraw/rule", null);
		return prepareModelAndView("currency/withdraw_form.html", MapUtil.of("currency", currency, "rule", rule));
	}

	@GetMapping(value = "/{currency}/deposit/rules")
	public ModelAndView getDepositRules(@PathVariable("currency") String currency) {
		// The response is a map whose "rules" entry holds the list; if that key is absent, get
		// returns null and the form gets no rules.
		Map<String, List<DepositRuleBean>> r = exRestClient
				.get(new TypeReference<Map<String, List<DepositRuleBean>>>() {
				}, "/manage/currency/" + currency + "/deposit/rules", null);

		return prepareModelAndView("currency/deposit_form.html",
				MapUtil.of("currency", currency, "rules", r.get("rules")));
	}

	// get currencies from the exchange database
	List<CurrencyEntity> getCurrencies() {
		// Read straight from the database on each request and sorted by name.
		return exDb.from(CurrencyEntity.class).orderBy("name").list();
	}

}
