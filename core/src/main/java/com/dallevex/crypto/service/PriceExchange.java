package com.dallevex.crypto.service;

import com.dallevex.crypto.symbol.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exchange price to a target currency. e.g. exchange BTC/ETH/USDT/... to CNY.
 */
public class PriceExchange extends AbstractService {

	final String targetCurrency;

	final List<String> otherCurrencies;

	public PriceExchange(String targetCurrency) {
		this.targetCurrency = targetCurrency;
		this.otherCurrencies = currenciesExcept(targetCurrency);
	}

	List<String> currenciesExcept(String target) {
		Set<String> currencies = new HashSet<>();
		for (Currency currency : Currency.values()) {
			currencies.add(currency.name);
		}
		// The target is never a rate key or a bridge. Its rate is always ONE through the getters.
		currencies.remove(target);
		return new ArrayList<>(currencies);
	}

	/**
	 * Get exchange rate of the base currency to the target currency.
	 * 
	 * @param baseCurrency The base currency of price.
	 * @return The rate or null if not found.
	 */
	public BigDecimal getRateForBase(String baseCurrency) {
		if (targetCurrency.equals(baseCurrency)) {
			return BigDecimal.ONE;
		}
		return rates.get(baseCurrency);
	}

	/**
	 * Get reverse exchange rate of the quote currency to the target currency.
	 * 
	 * @param quoteCurrency The quote currency of price.
	 * @return The rate or null if not found.
	 */
	public BigDecimal getRateForQuote(String quoteCurrency) {
		if (targetCurrency.equals(quoteCurrency)) {
			return BigDecimal.ONE;
		}
		BigDecimal r = rates.get(quoteCurrency);
		if (r == null) {
			return null;
		}
		// Inverts the rate, truncated to 18 decimals. A zero rate throws ArithmeticException.
		return BigDecimal.ONE.divide(r, 18, RoundingMode.DOWN);
	}

	Map<String, Double> inputPrices = new ConcurrentHashMap<>();
	Map<String, BigDecimal> rates = new HashMap<>();

	public Map<String, Double> getPrices() {
		Map<String, Double> map = new HashMap<>();
		map.putAll(inputPrices);
		return map;
	}

	public void updatePrices(Map<String, Double> symbolPriceMap) {
		// Both fields are swapped whole and never mutated afterwards. getPrices returns a copy.
		this.inputPrices = symbolPriceMap;
		this.rates = buildRates(targetCurrency, otherCurrencies, symbolPriceMap);
	}

	Map<String, BigDecimal> buildRates(final String target, List<String> currencies, Map<String, Double> prices) {
		logger.info("[BUILD_RATES] start build rates for {}, data={}...", target,
				String.join(", ", prices.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
						.toArray(String[]::new)));

		// normalize all prices to have only one target exchange (target CNY):
		//
		// BTC_ETH -> BTC_ETH + ETH_BTC
		// ETH_CNY -> ETH_CNY
		// CNY_ETH -> ETH_CNY
		// CNY_USD -> USD_CNY
		Map<String, Double> normalizedPrices = new HashMap<>();
		for (String symbolCode : prices.keySet()) {
			// Codes must be BASE_QUOTE. A code without "_" throws ArrayIndexOutOfBoundsException.
			String ss[] = symbolCode.split("_");
			String base = ss[0];
			String quote = ss[1];
			if (base.equals(target)) {
				// Inverted so that every direct pair ends in the target. A zero price gives
				// Infinity, which the BigDecimal constructor rejects.
				normalizedPrices.put(quote + "_" + target, 1.0 / prices.get(symbolCode));
			} else if (quote.equals(target)) {
				normalizedPrices.put(symbolCode, prices.get(symbolCode));
			} else {
				// Both directions are stored so either side of a cross pair can act as a bridge or
				// be bridged.
				normalizedPrices.put(base + "_" + quote, prices.get(symbolCode));
				normalizedPrices.put(quote + "_" + base, 1.0 / prices.get(symbolCode));
			}
		}
		// build rate:
		// 1. try BTC_CNY / ETH_CNY / ...:
		Map<String, BigDecimal> rates = new HashMap<>();
		for (String currency : currencies) {
			Double r = normalizedPrices.get(currency + "_" + target);
			if (r != null) {
				logger.info("[BUILD_RATES] {}: add {}/{} = {}", currency, currency, target, r);
				// The exact binary value of the double is kept, then truncated to 18 decimals.
				rates.put(currency, new BigDecimal(r.doubleValue()).setScale(18, RoundingMode.DOWN));
			} else {
				// tries bridge currencies:
				for (String bridge : currencies) {
					String symbol_BRIDGE_CURRENCY = bridge + "_" + currency;
					String symbol_BRIDGE_TARGET = bridge + "_" + target;
					Double r1 = normalizedPrices.get(symbol_BRIDGE_CURRENCY);
					Double r2 = normalizedPrices.get(symbol_BRIDGE_TARGET);
					if (r1 != null && r2 != null) {
						// Bridge prices are bridge_currency (currency per bridge) and
						// bridge_target (target per bridge), so their ratio is target per
						// currency. Example: BTC_ETH=20 and BTC_CNY=400000 give ETH=20000. A later
						// matching bridge overwrites an earlier one.
						r = r2 / r1;
						logger.info("[BUILD_RATES] {}: bridge add {}/{} = {}", currency, currency, target, r);
						rates.put(currency, new BigDecimal(r.doubleValue()).setScale(18, RoundingMode.DOWN));
					}
				}
			}
		}
		return rates;
	}

}
