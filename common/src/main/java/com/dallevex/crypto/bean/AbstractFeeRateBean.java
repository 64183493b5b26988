/*
 * Base for beans that carry a start time plus taker and maker fee rates. validate truncates each
 * rate to four decimals, writes the result back, checks its range, then checks the start time.
 * Both overriding subclasses call it before their own checks.
 */
package com.dallevex.crypto.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AbstractFeeRateBean extends AbstractBean {

    /**
     * In milliseconds, 600000 ms is ten minutes.
     */
    public static final long REFRESH_INTERVAL = 600_000;

    static final BigDecimal MIN_FEE_RATE = new BigDecimal("-0.1");

    static final BigDecimal MAX_FEE_RATE = new BigDecimal("0.1");

    static final int MAX_FEE_SCALE = 4;

    public long startTime;

    public BigDecimal takerFeeRate;

    public BigDecimal makerFeeRate;

    public void validate() {
        takerFeeRate = checkTakerFeeRate(takerFeeRate);
        makerFeeRate = checkMakerFeeRate(makerFeeRate);
        checkStartTime(startTime);
    }

    static void checkStartTime(long startTime) {
        // The start must lie at least 1,200,000 ms (twenty minutes) ahead of now, so a past start
        // or one fifteen minutes ahead throws.
        if (startTime - System.currentTimeMillis() < REFRESH_INTERVAL * 2) {
            throw new RuntimeException("startTime is too short from now on.");
        }
    }

    public static BigDecimal checkMakerFeeRate(BigDecimal value) {
        return checkFeeRate(value, MIN_FEE_RATE, MAX_FEE_RATE);
    }

    public static BigDecimal checkTakerFeeRate(BigDecimal value) {
        // Taker rates may not go below zero, unlike maker rates, which may go down to -0.1.
        return checkFeeRate(value, BigDecimal.ZERO, MAX_FEE_RATE);
    }

    static BigDecimal checkFeeRate(BigDecimal value, BigDecimal min, BigDecimal max) {
        if (value == null) {
            throw new RuntimeException("Fee rate is null");
        }
        // limit scale:
        value = value.setScale(MAX_FEE_SCALE, RoundingMode.DOWN);
        // check:
        if (max.compareTo(value) < 0) {
            throw new RuntimeException("Fee rate " + value + " is greater than allowed maximum fee: " + max);
        }
        if (min.compareTo(value) > 0) {
            throw new RuntimeException("Fee rate " + value + " is less than allowed minimum fee: " + min);
        }
        return value;
    }
}
