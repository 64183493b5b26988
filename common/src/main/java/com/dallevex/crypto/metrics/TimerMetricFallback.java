/*
 * Package-private TimerMetric whose close does nothing at all.
 */
package com.dallevex.crypto.metrics;

class TimerMetricFallback implements TimerMetric {

	@Override
	public void close() {		
	}

}
