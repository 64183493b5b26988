package com.dallevex.warpdb;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.ClassUtils;

/**
 * A small ORM over Spring's JdbcTemplate: all SQL runs inside the current Spring transaction and
 * errors arrive as DataAccessExceptions (a duplicate key as DuplicateKeyException).
 * 
 * Only @Entity classes under the base packages (and their sub-packages) are mapped. Enums are
 * stored by name.
 */
public class WarpDb {

	final Logger logger = LoggerFactory.getLogger(getClass());

	JdbcTemplate jdbcTemplate;
	List<String> basePackages;

	Map<Class<?>, Mapper<?>> mappers;

	public JdbcTemplate getJdbcTemplate() {
		return this.jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setBasePackages(List<String> basePackages) {
		this.basePackages = basePackages;
		this.mappers = scan();
	}

	public <T> From<T> from(Class<T> entityClass) {
		return new Select(this, new String[] { "*" }, false).from(entityClass);
	}

	public Select select(String... columns) {
		return new Select(this, columns, false);
	}

	/**
	 * SELECT ... FOR UPDATE, so it locks rows only inside a transaction.
	 */
	public Select selectForUpdate(String... columns) {
		return new Select(this, columns, true);
	}

	/**
	 * Throws EmptyResultDataAccessException if there is no such row.
	 */
	public <T> T get(Class<T> entityClass, Object id) {
		T bean = fetch(entityClass, id);
		if (bean == null) {
			throw new EmptyResultDataAccessException(entityClass.getSimpleName() + " not found by id: " + id, 1);
		}
		return bean;
	}

	/**
	 * Returns null if there is no such row.
	 */
	public <T> T fetch(Class<T> entityClass, Object id) {
		Mapper<T> mapper = getMapper(entityClass);
		mapper.requireId();
		List<T> list = list(mapper, mapper.selectByIdSql, id);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Maps the rows of any SQL to the entity by column label.
	 */
	public <T> List<T> list(Class<T> entityClass, String sql, Object... args) {
		return list(getMapper(entityClass), sql, args);
	}

	<T> List<T> list(Mapper<T> mapper, String sql, Object... args) {
		return this.jdbcTemplate.query(sql, mapper, toSqlArgs(args));
	}

	/**
	 * Empty if the single value is NULL, e.g. the SUM of no rows.
	 */
	public Optional<Number> queryForNumber(String sql, Object... args) {
		Number n = this.jdbcTemplate.queryForObject(sql, (rs, rowNum) -> (Number) rs.getObject(1), toSqlArgs(args));
		return Optional.ofNullable(n);
	}

	public String getTable(Class<?> entityClass) {
		return getMapper(entityClass).tableName;
	}

	@SafeVarargs
	public final <T> void save(T... beans) {
		for (T bean : beans) {
			insert(bean);
		}
	}

	public <T> void save(List<T> beans) {
		for (T bean : beans) {
			insert(bean);
		}
	}

	/**
	 * Writes all updatable columns after running @PreUpdate.
	 */
	@SafeVarargs
	public final <T> void update(T... beans) {
		for (T bean : beans) {
			updateBean(bean);
		}
	}

	public <T> void update(List<T> beans) {
		for (T bean : beans) {
			updateBean(bean);
		}
	}

	/**
	 * Runs SQL and returns the number of rows changed. Because this overload is more specific than
	 * update(T...), a single String argument also lands here.
	 */
	public int update(String sql, Object... args) {
		return this.jdbcTemplate.update(sql, toSqlArgs(args));
	}

	public int updateSql(String sql, Object... args) {
		return update(sql, args);
	}

	/**
	 * Writes only the named columns and runs no @PreUpdate: callers set updatedAt and version
	 * themselves.
	 */
	public <T> void updateProperties(T bean, String... properties) {
		Mapper<?> mapper = getMapper(bean.getClass());
		Object[] args = new Object[properties.length + 1];
		StringBuilder sb = new StringBuilder(128).append("UPDATE ").append(mapper.tableName).append(" SET ");
		for (int i = 0; i < properties.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(properties[i]).append(" = ?");
			args[i] = Mapper.get(mapper.requireField(properties[i]), bean);
		}
		sb.append(" WHERE ").append(mapper.requireId().getName()).append(" = ?");
		args[properties.length] = Mapper.get(mapper.id, bean);
		this.jdbcTemplate.update(sb.toString(), toSqlArgs(args));
	}

	@SafeVarargs
	public final <T> void remove(T... beans) {
		for (T bean : beans) {
			Mapper<?> mapper = getMapper(bean.getClass());
			this.jdbcTemplate.update(mapper.deleteByIdSql, toSqlArgs(Mapper.get(mapper.requireId(), bean)));
		}
	}

	void insert(Object bean) {
		Mapper<?> mapper = getMapper(bean.getClass());
		mapper.invoke(mapper.prePersists, bean);
		if (!mapper.isIdGenerated(bean)) {
			this.jdbcTemplate.update(mapper.insertSql, toSqlArgs(mapper.values(bean, mapper.fields)));
			return;
		}
		Object[] args = toSqlArgs(mapper.values(bean, mapper.fieldsWithoutId));
		KeyHolder keyHolder = new GeneratedKeyHolder();
		this.jdbcTemplate.update(con -> {
			PreparedStatement ps = con.prepareStatement(mapper.insertWithoutIdSql, Statement.RETURN_GENERATED_KEYS);
			new ArgumentPreparedStatementSetter(args).setValues(ps);
			return ps;
		}, keyHolder);
		mapper.setGeneratedId(bean, keyHolder.getKey());
	}

	void updateBean(Object bean) {
		Mapper<?> mapper = getMapper(bean.getClass());
		mapper.invoke(mapper.preUpdates, bean);
		Object[] values = mapper.values(bean, mapper.updatableFields);
		Object[] args = new Object[values.length + 1];
		System.arraycopy(values, 0, args, 0, values.length);
		args[values.length] = Mapper.get(mapper.requireId(), bean);
		this.jdbcTemplate.update(mapper.updateSql, toSqlArgs(args));
	}

	/**
	 * Enums are bound by name, as the columns hold the names.
	 */
	static Object[] toSqlArgs(Object... args) {
		Object[] sqlArgs = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			sqlArgs[i] = args[i] instanceof Enum ? ((Enum<?>) args[i]).name() : args[i];
		}
		return sqlArgs;
	}

	@SuppressWarnings("unchecked")
	<T> Mapper<T> getMapper(Class<T> entityClass) {
		Mapper<?> mapper = this.mappers.get(entityClass);
		if (mapper == null) {
			throw new IllegalArgumentException("Not an entity under " + this.basePackages + ": " + entityClass.getName());
		}
		return (Mapper<T>) mapper;
	}

	Map<Class<?>, Mapper<?>> scan() {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
		Map<Class<?>, Mapper<?>> map = new HashMap<>();
		for (String pkg : this.basePackages) {
			for (BeanDefinition def : scanner.findCandidateComponents(pkg)) {
				Class<?> clazz = ClassUtils.resolveClassName(def.getBeanClassName(), ClassUtils.getDefaultClassLoader());
				logger.info("found entity {}.", clazz.getName());
				map.put(clazz, new Mapper<>(clazz));
			}
		}
		return map;
	}
}
