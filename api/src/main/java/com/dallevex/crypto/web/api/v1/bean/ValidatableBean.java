/*
 * Provides range checks for request beans. Each numeric check rejects null, truncates extra
 * decimal places toward zero, tests a lower bound and the shared upper cap, and returns the
 * possibly rescaled value, so callers must assign the result back. Failures throw ApiException
 * carrying the parameter name.
 */
package com.dallevex.crypto.web.api.v1.bean;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class ValidatableBean {

	/**
	 * Inclusive upper bound of 10,000,000, applied after truncation by all three BigDecimal
	 * checks.
	 */
	protected final BigDecimal MAX_BIG_DECIMAL_VALUE = new BigDecimal("10000000");

	/**
	 * Ids must be at least 1; zero and negative values are rejected.
	 */
	protected void checkId(String name, long id) {
		if (id <= 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be greater than 0.");
		}
	}

	protected BigDecimal checkBigDecimalNonNegative(String name, BigDecimal value, int scale) {
		if (value == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be filled.");
		}
		// Truncation uses RoundingMode.DOWN, so 1.239 at scale 2 becomes 1.23; a value with fewer
		// decimals keeps its own scale.
		if (value.scale() > scale) {
			value = value.setScale(scale, RoundingMode.DOWN);
		}
		if (value.signum() < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name,
					"Parameter " + name + " must be equal or greater than 0.");
		}
		if (value.compareTo(MAX_BIG_DECIMAL_VALUE) > 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name,
					"Parameter " + name + " must be equal or less than " + MAX_BIG_DECIMAL_VALUE + ".");
		}
		return value;
	}

	protected BigDecimal checkBigDecimalPositive(String name, BigDecimal value, int scale) {
		if (value == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be filled.");
		}
		if (value.scale() > scale) {
			value = value.setScale(scale, RoundingMode.DOWN);
		}
		// Zero fails here but passes checkBigDecimalNonNegative.
		if (value.signum() <= 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be greater than 0.");
		}
		if (value.compareTo(MAX_BIG_DECIMAL_VALUE) > 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name,
					"Parameter " + name + " must be equal or less than " + MAX_BIG_DECIMAL_VALUE + ".");
		}
		return value;
	}

	protected BigDecimal checkBigDecimalNotLessThan(String name, BigDecimal value, int scale, BigDecimal minimumValue) {
		if (value == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name, "Parameter " + name + " must be filled.");
		}
		// Truncating before the minimum test means a value can drop below the minimum: 0.019 at
		// scale 2 with minimum 0.02 becomes 0.01 and is rejected.
		if (value.scale() > scale) {
			value = value.setScale(scale, RoundingMode.DOWN);
		}
		if (value.compareTo(minimumValue) < 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name,
					"Parameter " + name + " must be greater than " + minimumValue);
		}
		if (value.compareTo(MAX_BIG_DECIMAL_VALUE) > 0) {
			throw new ApiException(ApiError.PARAMETER_INVALID, name,
					"Parameter " + name + " must be equal or less than " + MAX_BIG_DECIMAL_VALUE + ".");
		}
		return value;
	}
}
