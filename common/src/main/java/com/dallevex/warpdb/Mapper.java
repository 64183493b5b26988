/*
 * Reflects on an entity class once: it collects public, non-static, non-@Transient fields from the
 * top superclass down, picks the @Id field and prebuilds the INSERT, UPDATE, SELECT-by-id and
 * DELETE-by-id SQL that WarpDb runs. It also gathers @PrePersist and @PreUpdate methods for WarpDb
 * to call before writes, and as a RowMapper it fills one bean per row by matching column labels to
 * fields. Each field list and its SQL share one order, so values(bean, list) lines up with the
 * placeholders.
 */
package com.dallevex.warpdb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapping of one entity class: column name = public field name, table name = @Table(name).
 */
final class Mapper<T> implements RowMapper<T> {

	final Class<T> entityClass;
	final String tableName;
	final Field id;
	final List<Field> fields = new ArrayList<>();
	final List<Field> fieldsWithoutId = new ArrayList<>();
	final List<Field> updatableFields = new ArrayList<>();
	// keyed by lower case because MariaDB column names are case-insensitive:
	final Map<String, Field> fieldsByName = new HashMap<>();
	final List<Method> prePersists;
	final List<Method> preUpdates;

	final String insertSql;
	final String insertWithoutIdSql;
	final String updateSql;
	final String selectByIdSql;
	final String deleteByIdSql;

	Mapper(Class<T> entityClass) {
		this.entityClass = entityClass;
		Table table = entityClass.getAnnotation(Table.class);
		this.tableName = table != null && !table.name().isEmpty() ? table.name() : entityClass.getSimpleName();
		List<Class<?>> chain = new ArrayList<>();
		// Walking up and inserting at the front puts superclass fields, and so their columns,
		// before subclass ones.
		for (Class<?> c = entityClass; c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		Field idField = null;
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || f.isAnnotationPresent(Transient.class)) {
					continue;
				}
				this.fields.add(f);
				// A subclass field whose name matches in any case replaces the superclass entry
				// here, while both stay in fields.
				this.fieldsByName.put(f.getName().toLowerCase(), f);
				if (f.isAnnotationPresent(Id.class)) {
					idField = f;
					continue;
				}
				this.fieldsWithoutId.add(f);
				Column col = f.getAnnotation(Column.class);
				if (col == null || col.updatable()) {
					this.updatableFields.add(f);
				}
			}
		}
		this.id = idField;
		this.prePersists = callbacks(chain, PrePersist.class);
		this.preUpdates = callbacks(chain, PreUpdate.class);
		this.insertSql = insertSql(this.fields);
		this.insertWithoutIdSql = insertSql(this.fieldsWithoutId);
		// WarpDb runs these id-based statements only after requireId has checked that an id field
		// exists.
		String idName = idField == null ? null : idField.getName();
		this.updateSql = "UPDATE " + this.tableName + " SET "
				+ this.updatableFields.stream().map(f -> f.getName() + " = ?").collect(Collectors.joining(", "))
				+ " WHERE " + idName + " = ?";
		this.selectByIdSql = "SELECT * FROM " + this.tableName + " WHERE " + idName + " = ?";
		this.deleteByIdSql = "DELETE FROM " + this.tableName + " WHERE " + idName + " = ?";
	}

	String insertSql(List<Field> fs) {
		// For fields a and b of table t this gives "INSERT INTO t (a, b) VALUES (?, ?)".
		return "INSERT INTO " + this.tableName + " ("
				+ fs.stream().map(Field::getName).collect(Collectors.joining(", ")) + ") VALUES ("
				+ fs.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")";
	}

	/**
	 * Callback methods from the top superclass down.
	 */
	static List<Method> callbacks(List<Class<?>> chain, Class<? extends java.lang.annotation.Annotation> type) {
		List<Method> methods = new ArrayList<>();
		for (Class<?> c : chain) {
			for (Method m : c.getDeclaredMethods()) {
				// Only no-argument methods qualify; setAccessible lets private callbacks be
				// invoked.
				if (m.isAnnotationPresent(type) && m.getParameterCount() == 0) {
					m.setAccessible(true);
					methods.add(m);
				}
			}
		}
		return methods;
	}

	void invoke(List<Method> callbacks, Object bean) {
		for (Method m : callbacks) {
			try {
				// An exception thrown by the callback arrives wrapped in
				// InvocationTargetException, a ReflectiveOperationException, so it surfaces as
				// this RuntimeException before the write runs.
				m.invoke(bean);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Cannot invoke " + m, e);
			}
		}
	}

	Field requireId() {
		if (this.id == null) {
			throw new IllegalArgumentException("No @Id in " + this.entityClass.getName());
		}
		return this.id;
	}

	Field requireField(String name) {
		Field f = this.fieldsByName.get(name.toLowerCase());
		if (f == null) {
			throw new IllegalArgumentException("No property " + name + " in " + this.entityClass.getName());
		}
		return f;
	}

	/**
	 * A numeric id of 0 is left to the database; any other id, or a String id, is inserted as
	 * given.
	 */
	boolean isIdGenerated(Object bean) {
		if (this.id == null) {
			return false;
		}
		Object value = get(this.id, bean);
		// A Long id of 0 is left for the database to generate, while 7L or a String id such as
		// "abc" goes into insertSql as given.
		return value instanceof Number && ((Number) value).longValue() == 0;
	}

	void setGeneratedId(Object bean, Number key) {
		try {
			this.id.set(bean, key.longValue());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Field f, Object bean) {
		try {
			return f.get(bean);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	Object[] values(Object bean, List<Field> fs) {
		return fs.stream().map(f -> get(f, bean)).toArray();
	}

	@Override
	public T mapRow(ResultSet rs, int rowNum) throws SQLException {
		T bean;
		try {
			bean = this.entityClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + this.entityClass.getName(), e);
		}
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// columns without a field (for example of a joined table) are skipped:
			Field f = this.fieldsByName.get(meta.getColumnLabel(i).toLowerCase());
			if (f != null) {
				try {
					// Lookup uses the lower-cased label, so an alias such as SELECT user_id AS
					// userId fills the field userId.
					f.set(bean, read(rs, i, f.getType()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object read(ResultSet rs, int index, Class<?> type) throws SQLException {
		// Primitive targets use the typed getters, which return 0 or false for SQL NULL, so the
		// field never receives null.
		if (type == long.class) {
			return rs.getLong(index);
		}
		if (type == int.class) {
			return rs.getInt(index);
		}
		if (type == boolean.class) {
			return rs.getBoolean(index);
		}
		if (type == double.class) {
			return rs.getDouble(index);
		}
		if (type == String.class) {
			return rs.getString(index);
		}
		if (type == BigDecimal.class) {
			return rs.getBigDecimal(index);
		}
		// Enum columns hold names; a name that is not a constant of the enum makes valueOf throw
		// IllegalArgumentException.
		if (type.isEnum()) {
			String name = rs.getString(index);
			return name == null ? null : Enum.valueOf((Class<? extends Enum>) type, name);
		}
		// Any other type, such as Long or LocalDateTime, is converted by the JDBC driver.
		return rs.getObject(index, type);
	}
}
