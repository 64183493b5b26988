/*
 * Stores its row cap on the shared Criteria at construction, so list() adds LIMIT.
 */
package com.dallevex.warpdb;

import java.util.List;

public final class Limit<T> {

	final Criteria<T> criteria;

	Limit(Criteria<T> criteria, int maxResults) {
		this.criteria = criteria;
		this.criteria.limit = maxResults;
	}

	public List<T> list() {
		return this.criteria.list();
	}
}
