package com.dallevex.crypto.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times blocks of code: try (TimerMetric m = Metrics.measureTime("name")) { ... }. The time is
 * logged at debug level; with debug off nothing is measured.
 */
public class Metrics {

	static final Logger logger = LoggerFactory.getLogger(Metrics.class);

	static final TimerMetric FALLBACK = new TimerMetricFallback();

	public static TimerMetric measureTime(String name) {
		if (!logger.isDebugEnabled()) {
			return FALLBACK;
		}
		long start = System.nanoTime();
		return () -> logger.debug("[Metrics] {}: {} ms", name, (System.nanoTime() - start) / 1_000_000.0);
	}
}
