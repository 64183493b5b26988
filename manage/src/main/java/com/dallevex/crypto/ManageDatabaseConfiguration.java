/*
 * Builds four parallel database chains as Spring beans: one read-write chain and three read-only
 * chains. Each chain runs from bound properties to a DataSource, and from there to a JdbcTemplate,
 * a WarpDb and a transaction manager. The read-only chains are linked by bean-name qualifiers. The
 * read-write chain is marked @Primary, so any injection point without a qualifier receives it.
 * Spring creates the beans in dependency order, not in the order they are declared.
 */
package com.dallevex.crypto;

import com.dallevex.warpdb.WarpDb;

import java.util.Arrays;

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

public class ManageDatabaseConfiguration {

    /**
     * Shared by every bean method, so startup logs show which properties and data sources were
     * created.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * WarpDb for read-write data source.
     */
    @Bean
    @Primary
    WarpDb mgRwWarpDb(@Autowired JdbcTemplate jdbcTemplate) {
        // The unqualified JdbcTemplate parameter resolves to the @Primary template, which wraps
        // the primary read-write data source.
        return createWarpDb(jdbcTemplate, "com.dallevex.crypto.manage.model");
    }

    /**
     * WarpDb for read-only data source of exchange.
     */
    @Bean("EX_WARP_DB")
    WarpDb exRoWarpDb(@Autowired @Qualifier("EX_RO_JDBC_TEMPLATE") JdbcTemplate jdbcTemplate) {
        // The qualifier string must match a declared bean name exactly; a mismatch stops startup
        // because several JdbcTemplate beans exist.
        return createWarpDb(jdbcTemplate, "com.dallevex.crypto.store.model");
    }

    /**
     * WarpDb for read-only data source of UI.
     */
    @Bean("UI_WARP_DB")
    WarpDb uiRoWarpDb(@Autowired @Qualifier("UI_RO_JDBC_TEMPLATE") JdbcTemplate jdbcTemplate) {
        return createWarpDb(jdbcTemplate, "com.dallevex.crypto.ui.model");
    }

    /**
     * WarpDb for read-only data source of HD.
     */
    @Bean("HD_WARP_DB")
    WarpDb hdRoWarpDb(@Autowired @Qualifier("HD_RO_JDBC_TEMPLATE") JdbcTemplate jdbcTemplate) {
        return createWarpDb(jdbcTemplate, "com.dallevex.crypto.hd.model");
    }

    /**
     * Each WarpDb scans only its own model package, so entity classes map only to the database of
     * that package.
     */
    WarpDb createWarpDb(JdbcTemplate jdbcTemplate, String packageName) {
        logger.info("create warpdb by scanning package: {}", packageName);
        // A new instance per call, so the four WarpDb beans share no scanning state.
        WarpDb db = new WarpDb();
        db.setJdbcTemplate(jdbcTemplate);
        // Arrays.asList yields a fixed-size one-element list, so each instance is given exactly
        // one package.
        db.setBasePackages(Arrays.asList(packageName));
        return db;
    }

    @Bean
    @Primary
    JdbcTemplate createJdbcTemplate(@Autowired DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean("EX_RO_JDBC_TEMPLATE")
    JdbcTemplate createExRoJdbcTemplate(@Autowired @Qualifier("EX_RO_DATASOURCE") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean("UI_RO_JDBC_TEMPLATE")
    JdbcTemplate createUIRoJdbcTemplate(@Autowired @Qualifier("UI_RO_DATASOURCE") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean("HD_RO_JDBC_TEMPLATE")
    JdbcTemplate createHdRoJdbcTemplate(@Autowired @Qualifier("HD_RO_DATASOURCE") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Primary
    @Bean
    PlatformTransactionManager mgRwTxManager(@Autowired DataSource dataSource) {
        // Passing false makes this an ordinary read-write manager despite the helper's name.
        return readOnlyTxManager(dataSource, false);
    }

    /**
     * Pairs with the EX_RO_DATASOURCE bean, so transactions naming this manager run on the
     * exchange read-only connection pool.
     */
    @Bean("EX_RO_TRANSACTION_MANAGER")
    PlatformTransactionManager exRoManager(@Autowired @Qualifier("EX_RO_DATASOURCE") DataSource dataSource) {
        return readOnlyTxManager(dataSource, true);
    }

    @Bean("UI_RO_TRANSACTION_MANAGER")
    PlatformTransactionManager uiRoTxManager(@Autowired @Qualifier("UI_RO_DATASOURCE") DataSource dataSource) {
        return readOnlyTxManager(dataSource, true);
    }

    @Bean("HD_RO_TRANSACTION_MANAGER")
    PlatformTransactionManager hdRoTxManager(@Autowired @Qualifier("HD_RO_DATASOURCE") DataSource dataSource) {
        return readOnlyTxManager(dataSource, true);
    }

    /**
     * With enforceReadOnly, Spring issues an explicit SET TRANSACTION READ ONLY, but only for
     * transactions declared read-only.
     */
    PlatformTransactionManager readOnlyTxManager(DataSource dataSource, boolean readOnly) {
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
        // When the flag is false, no setter is called and the manager keeps its default behaviour.
        if (readOnly) {
            transactionManager.setEnforceReadOnly(true);
        }
        return transactionManager;
    }

    // datasources //////////////////////////////////////////////////////////////

    @Bean
    @Primary
    DataSource mgRwDataSource(@Autowired DataSourceProperties dataSourceProperties) {
        // The unqualified properties parameter resolves to the @Primary properties bean bound from
        // spring.mg-rw-datasource.
        logger.info("create mg rw datasource...");
        // The builder takes url, username, password and driver from the bound properties.
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    /**
     * Each read-only data source takes its properties by qualifier, so its connection settings
     * come only from its own prefix.
     */
    @Bean("EX_RO_DATASOURCE")
    DataSource exRoDataSource(
            @Autowired @Qualifier("EX_RO_DATASOURCE_PROPERTIES") DataSourceProperties dataSourceProperties) {
        logger.info("create ex ro datasource...");
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    @Bean("UI_RO_DATASOURCE")
    DataSource uiRoDataSource(
            @Autowired @Qualifier("UI_RO_DATASOURCE_PROPERTIES") DataSourceProperties dataSourceProperties) {
        logger.info("create ui ro datasource...");
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    @Bean("HD_RO_DATASOURCE")
    DataSource hdRoDataSource(
            @Autowired @Qualifier("HD_RO_DATASOURCE_PROPERTIES") DataSourceProperties dataSourceProperties) {
        logger.info("create hd ro datasource...");
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    // datasource properties ////////////////////////////////////////////////////

    @Bean
    @Primary
    @ConfigurationProperties("spring.mg-rw-datasource")
    DataSourceProperties mgRwDataSourceProperties() {
        // The instance is returned empty and Spring binds keys under spring.mg-rw-datasource
        // afterwards; for example, spring.mg-rw-datasource.url sets the url.
        logger.info("create mg rw datasource properties...");
        return new DataSourceProperties();
    }

    /**
     * Binds keys under spring.ex-ro-datasource, such as spring.ex-ro-datasource.username, into
     * this separate properties object.
     */
    @Bean("EX_RO_DATASOURCE_PROPERTIES")
    @ConfigurationProperties("spring.ex-ro-datasource")
    DataSourceProperties exRoDataSourceProperties() {
        logger.info("create ex ro datasource properties...");
        return new DataSourceProperties();
    }

    @Bean("UI_RO_DATASOURCE_PROPERTIES")
    @ConfigurationProperties("spring.ui-ro-datasource")
    DataSourceProperties uiRoDataSourceProperties() {
        logger.info("create ui ro datasource properties...");
        return new DataSourceProperties();
    }

    /**
     * Other beans look this up by its bean name; the method name plays no part in wiring.
     */
    @Bean("HD_RO_DATASOURCE_PROPERTIES")
    @ConfigurationProperties("spring.hd-ro-datasource")
    DataSourceProperties hdRoDataSourceProperties() {
        // The log line runs before binding, so any logged state would not yet include values from
        // spring.hd-ro-datasource.
        logger.info("create hd ro datasource properties...");
        return new DataSourceProperties();
    }
}
