/*
 * Returns the signed-in user's spot balances and deposit statuses under /v1/user. It takes the
 * user id from AuthContext and hands each lookup to the account or wallet service.
 */
package com.dallevex.crypto.web.api.v1;

import com.dallevex.crypto.bean.AccountBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.store.model.DepositResult;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.web.AuthContext;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/user")
public class UserApiController extends AbstractApiController {

	@GetMapping("/accounts")
	public Map<String, Collection<AccountBean>> getAccounts() {
		List<SpotAccount> list = accountService.getSpotAccountsByUser(AuthContext.getRequiredCurrentUser().id);
		Map<String, AccountBean> map = new HashMap<>();
		// Merges the rows, one per currency and account type, into one bean per currency. E.g. USD
		// rows SPOT_AVAILABLE 10 and SPOT_FROZEN 2 give USD with available 10, frozen 2, locked 0.
		// A type missing for a currency stays zero, other types are ignored, and a repeated type
		// keeps the balance of its last row.
		list.forEach(acc -> {
			AccountBean bean = map.get(acc.currency);
			if (bean == null) {
				bean = new AccountBean();
				bean.currency = acc.currency;
				bean.available = BigDecimal.ZERO;
				bean.frozen = BigDecimal.ZERO;
				bean.locked = BigDecimal.ZERO;
				map.put(acc.currency, bean);
			}
			if (AccountType.SPOT_AVAILABLE.name().equals(acc.type)) {
				bean.available = acc.balance;
			} else if (AccountType.SPOT_FROZEN.name().equals(acc.type)) {
				bean.frozen = acc.balance;
			} else if (AccountType.SPOT_LOCKED.name().equals(acc.type)) {
				bean.locked = acc.balance;
			}
		});
		// The values come from a HashMap, so the order of currencies in the response is not fixed.
		return MapUtil.of("accounts", map.values());
	}

	@GetMapping("/deposits/{currency}")
	public Map<String, List<DepositResult>> getDeposits(@PathVariable("currency") String code,
			@RequestParam(value = "pending", defaultValue = "true") boolean pendingOnly) {
		Currency currency = Currency.valueOf(code);
		List<DepositResult> deposits = walletService.depositGetStatus(currency, AuthContext.getRequiredCurrentUser().id,
				pendingOnly);
		return MapUtil.of("deposits", deposits);
	}
}
