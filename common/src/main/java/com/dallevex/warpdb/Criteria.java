/*
 * Accumulates WHERE text with its positional parameters, ORDER BY columns and a limit, and sql()
 * renders them in that order with FOR UPDATE last; list, first, unique and count run the result
 * through WarpDb.
 */
package com.dallevex.warpdb;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.support.DataAccessUtils;

/**
 * The parts of one SELECT, collected by From, Where, OrderBy and Limit.
 */
final class Criteria<T> {

	final WarpDb db;
	final Mapper<T> mapper;
	final String columns;
	final boolean forUpdate;
	final StringBuilder where = new StringBuilder();
	final List<Object> params = new ArrayList<>();
	final List<String> orderBy = new ArrayList<>();
	// -1 = no LIMIT clause
	int limit = -1;

	Criteria(WarpDb db, Mapper<T> mapper, String columns, boolean forUpdate) {
		this.db = db;
		this.mapper = mapper;
		this.columns = columns;
		this.forUpdate = forUpdate;
	}

	void where(String clause, Object... args) {
		// where("a = ?", 1) then where("b > ?", 2) gives " WHERE a = ? AND b > ?" with params [1,
		// 2]; args must match the placeholders in order.
		this.where.append(this.where.length() == 0 ? " WHERE " : " AND ").append(clause);
		for (Object arg : args) {
			this.params.add(arg);
		}
	}

	String sql(String select, int maxResults) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("SELECT ").append(select).append(" FROM ").append(this.mapper.tableName).append(this.where);
		if (!this.orderBy.isEmpty()) {
			sb.append(" ORDER BY ").append(String.join(", ", this.orderBy));
		}
		if (maxResults >= 0) {
			sb.append(" LIMIT ").append(maxResults);
		}
		if (this.forUpdate) {
			sb.append(" FOR UPDATE");
		}
		return sb.toString();
	}

	List<T> list() {
		return this.db.list(this.mapper, sql(this.columns, this.limit), this.params.toArray());
	}

	T first() {
		// This replaces any stored limit with LIMIT 1.
		List<T> list = this.db.list(this.mapper, sql(this.columns, 1), this.params.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	T unique() {
		// Spring throws EmptyResultDataAccessException for no row and
		// IncorrectResultSizeDataAccessException for more than one.
		return DataAccessUtils.requiredSingleResult(list());
	}

	int count() {
		// This counts with the same WHERE, ORDER BY and FOR UPDATE, but never with a LIMIT, even
		// if one was set.
		return this.db.getJdbcTemplate().queryForObject(sql("COUNT(*)", -1), Integer.class,
				WarpDb.toSqlArgs(this.params.toArray()));
	}
}
