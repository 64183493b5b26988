package com.dallevex.crypto.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Picks the data source named by the current thread's key, or the master when none is set. The
 * key is read when a connection is taken, i.e. when a transaction starts.
 */
public class RoutingDataSource extends AbstractRoutingDataSource {

	static final ThreadLocal<String> currentKey = new ThreadLocal<>();

	@Override
	protected Object determineCurrentLookupKey() {
		return currentKey.get();
	}
}
