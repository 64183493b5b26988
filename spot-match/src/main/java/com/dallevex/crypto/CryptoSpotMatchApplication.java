/*
 * Starts the spot-match service as a Spring Boot application with scheduled tasks on. It imports
 * the common, Redis and routing data source configurations and switches off Boot's default data
 * source setup.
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

/**
 * Excluding DataSourceAutoConfiguration stops Boot from building its own data source next to the
 * imported routing one.
 */
@EnableScheduling
@SpringBootApplication
@Import({ CommonConfiguration.class, RedisConfiguration.class,
		RoutingDataSourceConfiguration.class })
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class })
public class CryptoSpotMatchApplication {

	final static Logger logger = LoggerFactory
			.getLogger(CryptoSpotMatchApplication.class);

	public static void main(String[] args) {
		// The version comes from the jar manifest, so it logs as null when run outside a packaged
		// jar.
		logger.info("start {} {}...", CryptoSpotMatchApplication.class.getSimpleName(),
				CryptoSpotMatchApplication.class.getPackage()
						.getImplementationVersion());
		SpringApplication.run(CryptoSpotMatchApplication.class, args);
	}

}
