package com.dallevex.warpdb;

/**
 * Selects only the given columns; the other fields of the returned entities stay unset.
 */
public final class Select {

	final WarpDb db;
	final String columns;
	final boolean forUpdate;

	Select(WarpDb db, String[] columns, boolean forUpdate) {
		this.db = db;
		this.columns = String.join(", ", columns);
		this.forUpdate = forUpdate;
	}

	public <T> From<T> from(Class<T> entityClass) {
		return new From<>(new Criteria<>(this.db, this.db.getMapper(entityClass), this.columns, this.forUpdate));
	}
}
