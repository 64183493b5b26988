/*
 * Builds the exchange database beans. Two DataSourceProperties beans, bound to
 * spring.ex-rw-datasource and spring.ex-ro-datasource, each produce a data source. Both are
 * registered by name in a primary RoutingDataSource, so the JdbcTemplate, the transaction manager
 * and the WarpDb built on that template all go through the routing. The aspect bean lets
 * @RoutingWith pick the target per call, and the master serves calls that have no key.
 */
package com.dallevex.crypto.datasource;

import com.dallevex.crypto.BeanNames;
import com.dallevex.warpdb.WarpDb;

import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Data sources of the exchange database: the master (read-write) and "slaveDataSource"
 * (read-only), behind one primary data source that @RoutingWith switches per call.
 */
public class RoutingDataSourceConfiguration {

	final Logger logger = LoggerFactory.getLogger(getClass());

	@Bean(BeanNames.EX_WARP_DB)
	WarpDb exWarpDb(@Autowired JdbcTemplate jdbcTemplate) {
		logger.info("create warpdb by scanning package: {}", BeanNames.EX_MODEL_PACKAGE);
		WarpDb db = new WarpDb();
		db.setJdbcTemplate(jdbcTemplate);
		db.setBasePackages(Arrays.asList(BeanNames.EX_MODEL_PACKAGE));
		return db;
	}

	@Bean
	JdbcTemplate jdbcTemplate(@Autowired DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	/**
	 * DataSourceTransactionManager allows nested transactions (savepoints) by default.
	 */
	@Bean
	PlatformTransactionManager transactionManager(@Autowired DataSource dataSource) {
		// Uses the same routing data source as the JdbcTemplate, so statements inside a
		// transaction run on the connection chosen when it began.
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	RoutingDataSourceAspect routingDataSourceAspect() {
		return new RoutingDataSourceAspect();
	}

	@Bean
	@Primary
	DataSource routingDataSource(@Autowired @Qualifier("masterDataSource") DataSource masterDataSource,
			@Autowired @Qualifier("slaveDataSource") DataSource slaveDataSource) {
		RoutingDataSource dataSource = new RoutingDataSource();
		// The map keys must equal the @RoutingWith values, since the current thread's key is
		// looked up in this map.
		dataSource.setTargetDataSources(
				Map.of("masterDataSource", masterDataSource, "slaveDataSource", slaveDataSource));
		dataSource.setDefaultTargetDataSource(masterDataSource);
		return dataSource;
	}

	@Bean("masterDataSource")
	DataSource masterDataSource(@Autowired @Qualifier("masterDataSourceProperties") DataSourceProperties properties) {
		logger.info("create ex rw datasource...");
		return properties.initializeDataSourceBuilder().build();
	}

	@Bean("slaveDataSource")
	DataSource slaveDataSource(@Autowired @Qualifier("slaveDataSourceProperties") DataSourceProperties properties) {
		logger.info("create ex ro datasource...");
		return properties.initializeDataSourceBuilder().build();
	}

	@Bean("masterDataSourceProperties")
	@ConfigurationProperties("spring.ex-rw-datasource")
	DataSourceProperties masterDataSourceProperties() {
		return new DataSourceProperties();
	}

	@Bean("slaveDataSourceProperties")
	@ConfigurationProperties("spring.ex-ro-datasource")
	DataSourceProperties slaveDataSourceProperties() {
		return new DataSourceProperties();
	}
}
