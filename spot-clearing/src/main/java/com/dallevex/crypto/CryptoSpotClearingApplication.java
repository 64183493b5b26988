/*
 * Starts the clearing service as a Spring Boot application with scheduling enabled, and turns off
 * Spring's own JDBC data source setup so that the imported routing data source configuration
 * supplies the database connections, alongside the common and Redis configurations.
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

@SpringBootApplication
@EnableScheduling
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@Import({ CommonConfiguration.class, RedisConfiguration.class, RoutingDataSourceConfiguration.class })
public class CryptoSpotClearingApplication {

	static final Logger logger = LoggerFactory.getLogger(CryptoSpotClearingApplication.class);

	public static void main(String[] args) {
		// The version comes from the jar manifest's Implementation-Version entry and logs as null
		// when the class is not loaded from a jar that declares it.
		logger.info("start {} {}...", CryptoSpotClearingApplication.class.getSimpleName(),
				CryptoSpotClearingApplication.class.getPackage().getImplementationVersion());
		SpringApplication.run(CryptoSpotClearingApplication.class, args);
	}
}
