/*
 * Starts the quotation service as a Spring Boot application with scheduled tasks enabled. It turns
 * off Spring Boot's own data source setup, so the imported routing data source configuration
 * supplies it, alongside the common and Redis configurations.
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

// @formatter:off
@SpringBootApplication
@EnableScheduling
// 排除数据源的自动配置:
@EnableAutoConfiguration(exclude={DataSourceAutoConfiguration.class})
// 导入通用配置、redis配置和路由数据源配置:
@Import({CommonConfiguration.class, RedisConfiguration.class, RoutingDataSourceConfiguration.class })
// @formatter:on
public class CryptoQuotationApplication {

    final static Logger logger = LoggerFactory.getLogger(CryptoQuotationApplication.class);

    public static void main(String[] args) {
        // getImplementationVersion reads the jar manifest and returns null when the classes run
        // without one, so the log line may show null.
        logger.info("start {} {}...", CryptoQuotationApplication.class.getSimpleName(),
                CryptoQuotationApplication.class.getPackage().getImplementationVersion());
        SpringApplication.run(CryptoQuotationApplication.class, args);
    }
}
