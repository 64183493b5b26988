package com.dallevex.warpdb;

import java.util.List;

/**
 * Start of a query on one entity class. Nothing runs until list(), first(), unique() or
 * count(), so a From may be kept and used later.
 */
public final class From<T> {

	final Criteria<T> criteria;

	From(Criteria<T> criteria) {
		this.criteria = criteria;
	}

	public Where<T> where(String clause, Object... args) {
		this.criteria.where(clause, args);
		return new Where<>(this.criteria);
	}

	public OrderBy<T> orderBy(String column) {
		return new OrderBy<>(this.criteria).orderBy(column);
	}

	public List<T> list() {
		return this.criteria.list();
	}

	public int count() {
		return this.criteria.count();
	}
}
