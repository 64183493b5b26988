/*
 * Boots the Spring application with scheduling enabled, JDBC DataSource auto-configuration
 * switched off, and the routing data source, common and Redis configurations imported explicitly.
 * main logs the start with the package's implementation version, then hands control to
 * SpringApplication.run.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.datasource.RoutingDataSourceConfiguration;
import com.dallevex.crypto.redis.RedisConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@Import({ RoutingDataSourceConfiguration.class, CommonConfiguration.class, RedisConfiguration.class })
public class CryptoApiApplication {

    final static Logger logger = LoggerFactory.getLogger(CryptoApiApplication.class);

    // getImplementationVersion returns null unless the class is loaded from a jar whose manifest
    // carries an Implementation-Version entry.
    public static final String VERSION = CryptoApiApplication.class.getPackage().getImplementationVersion();

    public static void main(String[] args) {
        logger.info("start {} {}...", CryptoApiApplication.class.getSimpleName(),
                CryptoApiApplication.class.getPackage().getImplementationVersion());
        SpringApplication.run(CryptoApiApplication.class, args);
    }

}
