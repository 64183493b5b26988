/*
 * Holds one currency's deposit rules; the list is created on the first add and re-sorted by
 * DepositRuleBean's natural order after every add.
 */
package com.dallevex.crypto.wallet;

import com.dallevex.crypto.bean.DepositRuleBean;

import java.util.ArrayList;
import java.util.Collections;

public class DepositRules {

	public ArrayList<DepositRuleBean> rules;

	public void add(DepositRuleBean rule) {
		if (this.rules == null) {
			this.rules = new ArrayList<>();
		}
		this.rules.add(rule);
		Collections.sort(this.rules);
	}
}
