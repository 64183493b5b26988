/*
 * Holds the fields of an order request and validates them in place against the feature switches,
 * the symbol's trading window and its scales and minimums, rewriting fields as it goes. validate
 * must run before toFeatures, because it clears flags that cannot be combined and forces price or
 * amount to zero for market orders. toFeatures then packs the remaining flags into an int. The
 * numeric checks come from ValidatableBean, which truncates each value to the symbol's scale and
 * enforces the range.
 */
package com.dallevex.crypto.web.api.v1.bean;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.enums.OrderFeature;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.jmx.OrderFeaturesConfigurationMBean;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.Symbol;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class OrderBean extends ValidatableBean {

	public OrderType type;
	public String source;
	public String symbol;
	/**
	 * Starts as empty, and checkMining turns a null back into empty, so after that check an order
	 * with no mining currency carries an empty string.
	 */
	public String mining = "";
	public BigDecimal price;
	public BigDecimal amount;

	// stop parameter:
	public BigDecimal triggerOn;

	// limit order features:
	public boolean fillOrKill;
	public boolean immediateOrCancel;
	public boolean postOnly;
	public boolean hidden;

	// stop order features:
	public boolean trailingStop;

	/**
	 * Checks run in a fixed order: type, disabled features, symbol time window, per-type numbers,
	 * then source. The first failure throws ApiException, and any fields already rewritten keep
	 * their new values.
	 */
	public void validate(OrderFeaturesConfigurationMBean orderFeaturesConfiguration) {
		if (type == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Invalid type.");
		}
		if (!orderFeaturesConfiguration.isEnableFillOrKill() && fillOrKill) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "fillOrKill", "The feature of fillOrKill is disabled.");
		}
		if (!orderFeaturesConfiguration.isEnableImmediateOrCancel() && immediateOrCancel) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "immediateOrCancel",
					"The feature of immediateOrCancel is disabled.");
		}
		if (!orderFeaturesConfiguration.isEnablePostOnly() && postOnly) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "postOnly", "The feature of postOnly is disabled.");
		}
		if (!orderFeaturesConfiguration.isEnableHidden() && hidden) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "hidden", "The feature of hidden is disabled.");
		}
		if (!orderFeaturesConfiguration.isEnableTrailingStop() && trailingStop) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "trailingStop",
					"The feature of trailingStop is disabled.");
		}
		// check and create symbol object:
		Symbol s = Symbol.valueOf(symbol);
		long ts = System.currentTimeMillis();
		// startTime and endTime are compared with the current millisecond clock; an endTime of
		// zero or less means the symbol never stops trading.
		if (ts < s.startTime) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "symbol", "Invalid symbol (not start trading yet).");
		}
		if (s.endTime > 0 && ts > s.endTime) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "symbol",
					"Invalid symbol (not allowed trading anymore).");
		}
		// check price:
		if (type == OrderType.BUY_LIMIT || type == OrderType.SELL_LIMIT) {
			// only one flag can be processed:
			if (fillOrKill) {
				// fillOrKill wins over immediateOrCancel: when both are set, immediateOrCancel is
				// cleared here.
				immediateOrCancel = false;
			}
			// Either immediate flag then clears hidden and postOnly, so a limit order sent with
			// fillOrKill and postOnly keeps only fillOrKill.
			if (fillOrKill || immediateOrCancel) {
				hidden = false;
				postOnly = false;
			}
			checkMining(orderFeaturesConfiguration.isEnableMining());
			price = checkBigDecimalNotLessThan("price", price, s.quoteScale, s.quoteMinimum);
			amount = checkBigDecimalNotLessThan("amount", amount, s.baseScale, s.baseMinimum);
            // A limit order may carry triggerOn only when stop-limit is enabled; the value is
            // truncated to the quote scale and must be positive.
            checkTriggerOn(orderFeaturesConfiguration.isEnableStopLimit(), s.quoteScale);
		}
		// A market buy validates price against the quote minimum and sets amount to zero. The
		// trigger check uses the trailing-stop switch when trailingStop is set and the plain stop
		// switch otherwise.
		if (type == OrderType.BUY_MARKET) {
			price = checkBigDecimalNotLessThan("price", price, s.quoteScale, s.quoteMinimum);
			amount = BigDecimal.ZERO; // force to zero
			checkMining(orderFeaturesConfiguration.isEnableMining());
            if (trailingStop) {
                checkTriggerOn(orderFeaturesConfiguration.isEnableTrailingStop(), s.quoteScale);
            } else {
                checkTriggerOn(orderFeaturesConfiguration.isEnableStop(), s.quoteScale);
            }
		}
		// A market sell mirrors the buy: amount is validated at base scale and price is set to
		// zero.
		if (type == OrderType.SELL_MARKET) {
			amount = checkBigDecimalNotLessThan("amount", amount, s.baseScale, s.baseMinimum);
			price = BigDecimal.ZERO; // force to zero
			checkMining(orderFeaturesConfiguration.isEnableMining());
            if (trailingStop) {
                checkTriggerOn(orderFeaturesConfiguration.isEnableTrailingStop(), s.quoteScale);
            } else {
                checkTriggerOn(orderFeaturesConfiguration.isEnableStop(), s.quoteScale);
            }
		}
		// A missing source becomes empty. A given source must be 0 to 32 word characters (letters,
		// digits, underscore), so "web_1" passes and "web-1" fails.
		if (source == null) {
			source = "";
		} else if (!SOURCE_PATTERN.matcher(source).matches()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "source", "Invalid source (illegal character or length).");
		}
	}

	/**
	 * A null or empty mining value is normalised to empty even when mining is disabled. Only a
	 * non-empty value is rejected when mining is disabled, or passed to Currency.valueOf when it
	 * is enabled.
	 */
	void checkMining(boolean enabled) {
		if (mining == null || mining.isEmpty()) {
			mining = "";
		} else {
			if (enabled) {
				Currency.valueOf(mining); // check mining currency
			} else {
				throw new ApiException(ApiError.PARAMETER_INVALID, "mining", "Mining is disabled.");
			}
		}
	}

	/**
	 * A null triggerOn passes in every case, so the enable switch only matters when a trigger
	 * price is actually sent.
	 */
	void checkTriggerOn(boolean enabled, int scale) {
		if (triggerOn != null) {
			if (enabled) {
				triggerOn = checkBigDecimalPositive("triggerOn", triggerOn, scale);
			} else {
				throw new ApiException(ApiError.PARAMETER_INVALID, "triggerOn", "The feature of triggerOn is disabled.");
			}
		}
	}

	// feature bits: 1 = fillOrKill, 2 = postOnly, 4 = hidden, 8 = immediateOrCancel, 1024 = trailingStop
	public int toFeatures() {
		// Each flag still set on the bean ORs its OrderFeature constant into f; call this after
		// validate so the flags cleared there are left out.
		int f = 0;
		if (this.fillOrKill) {
			f |= OrderFeature.FILL_OR_KILL;
		}
		if (this.immediateOrCancel) {
			f |= OrderFeature.IMMEDIATE_OR_CANCEL;
		}
		if (this.postOnly) {
			f |= OrderFeature.POST_ONLY;
		}
		if (this.hidden) {
			f |= OrderFeature.HIDDEN;
		}
		if (this.trailingStop) {
			f |= OrderFeature.TRAILING_STOP;
		}
		return f;
	}

	@Override
	public String toString() {
		return String.format(
				"{OrderBean: type=%s, symbol=%s, price=%s, amount=%s, fillOrKill=%s, postOnly=%s, hidden=%s}", this.type,
				this.symbol, this.price, this.amount, this.fillOrKill, this.postOnly, this.hidden);
	}

	/**
	 * The pattern is anchored, so it must match the whole string, and it accepts the empty string.
	 */
	final static Pattern SOURCE_PATTERN = Pattern.compile("^\\w{0,32}$");
}
