/*
 * Receives deposit rules that Spring Boot binds from properties under the crypto.wallet prefix.
 * They arrive as a map from a key to a list of rules, each giving a currency, a double threshold
 * value and a confirmation count.
 */
package com.dallevex.crypto.wallet;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("crypto.wallet")
public class WalletConfiguration {

	private Map<String, List<DepositRule>> depositRules;

	public Map<String, List<DepositRule>> getDepositRules() {
		return depositRules;
	}

	public void setDepositRules(Map<String, List<DepositRule>> depositRules) {
		this.depositRules = depositRules;
	}

	/**
	 * Bean for one bound entry; Spring fills it through the setters, so each property needs its
	 * setter.
	 */
	public static class DepositRule {

		private String currency;
		private double value;
		private int confirms;

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public int getConfirms() {
			return confirms;
		}

		public void setConfirms(int confirms) {
			this.confirms = confirms;
		}

	}

}
