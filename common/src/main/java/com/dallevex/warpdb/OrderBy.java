/*
 * Appends sort columns to the shared Criteria and hands off to first, list or Limit.
 */
package com.dallevex.warpdb;

import java.util.List;

/**
 * desc() applies to the column given last.
 */
public final class OrderBy<T> {

	final Criteria<T> criteria;

	OrderBy(Criteria<T> criteria) {
		this.criteria = criteria;
	}

	public OrderBy<T> orderBy(String column) {
		this.criteria.orderBy.add(column);
		return this;
	}

	public OrderBy<T> desc() {
		// From.orderBy adds a column before it returns this object, so there is a last entry to
		// mark.
		int last = this.criteria.orderBy.size() - 1;
		this.criteria.orderBy.set(last, this.criteria.orderBy.get(last) + " DESC");
		return this;
	}

	public Limit<T> limit(int maxResults) {
		return new Limit<>(this.criteria, maxResults);
	}

	public List<T> list() {
		return this.criteria.list();
	}

	public T first() {
		return this.criteria.first();
	}
}
