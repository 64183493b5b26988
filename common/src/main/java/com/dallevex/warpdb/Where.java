package com.dallevex.warpdb;

import java.util.List;

/**
 * Conditions are joined by AND; callers put an OR inside parentheses themselves.
 */
public final class Where<T> {

	final Criteria<T> criteria;

	Where(Criteria<T> criteria) {
		this.criteria = criteria;
	}

	public Where<T> and(String clause, Object... args) {
		this.criteria.where(clause, args);
		return this;
	}

	public OrderBy<T> orderBy(String column) {
		return new OrderBy<>(this.criteria).orderBy(column);
	}

	public Limit<T> limit(int maxResults) {
		return new Limit<>(this.criteria, maxResults);
	}

	public List<T> list() {
		return this.criteria.list();
	}

	/**
	 * The first row, or null if none.
	 */
	public T first() {
		return this.criteria.first();
	}

	/**
	 * Exactly one row, otherwise an IncorrectResultSizeDataAccessException.
	 */
	public T unique() {
		return this.criteria.unique();
	}

	public int count() {
		return this.criteria.count();
	}
}
