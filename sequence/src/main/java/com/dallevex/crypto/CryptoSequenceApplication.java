/*
 * Boots the sequencing service as a Spring application with scheduling enabled, replacing Spring
 * Boot's automatic data source with the imported routing data source, common and Redis
 * configurations.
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
@Import({ RoutingDataSourceConfiguration.class, CommonConfiguration.class, RedisConfiguration.class })
public class CryptoSequenceApplication {

    final static Logger logger = LoggerFactory.getLogger(CryptoSequenceApplication.class);

    public static void main(String[] args) {
        // getImplementationVersion reads the jar manifest, so it logs null when the classes are
        // not run from a packaged jar.
        logger.info("start {} {}...", CryptoSequenceApplication.class.getSimpleName(),
                CryptoSequenceApplication.class.getPackage().getImplementationVersion());
        // Component scanning from this package picks up the beans in its sequence subpackage.
        SpringApplication.run(CryptoSequenceApplication.class, args);
    }
}
