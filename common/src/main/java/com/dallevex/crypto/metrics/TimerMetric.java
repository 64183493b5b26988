/*
 * AutoCloseable timer whose close throws no checked exception, fitting try-with-resources blocks.
 */
package com.dallevex.crypto.metrics;

public interface TimerMetric extends AutoCloseable {
	@Override
	void close();
}
