package com.dallevex.crypto.store;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Common type of all persisted classes, so a mixed array of entities can be saved or removed at
 * once.
 */
public interface EntitySupport {

	/**
	 * Checks an amount before it is stored. Digits beyond the column scale of 18 are cut off
	 * first, so callers must keep the returned value.
	 */
	static BigDecimal checkBigDecimalPositive(String name, BigDecimal value) {
		if (value == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be filled.");
		}
		if (value.scale() > 18) {
			value = value.setScale(18, RoundingMode.DOWN);
		}
		if (value.signum() <= 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be greater than 0.");
		}
		return value;
	}
}
