/*
 * Starts a scheduled Spring Boot service and wires its outside connections from properties. Two
 * REST clients are built from endpoint, key and secret values: the primary one for the exchange
 * API and a named one for the cold wallet. The default datasource auto-configuration is excluded,
 * so the only DataSource comes from properties bound under spring.hd-rw-datasource. A WarpDb bean
 * runs on the context's JdbcTemplate and maps the entities it finds in the hd model package.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.warpdb.WarpDb;

import java.util.Arrays;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@Import(CommonConfiguration.class)
public class CryptoHDHotWalletApplication {
	static final Logger logger = LoggerFactory.getLogger(CryptoHDHotWalletApplication.class);

	public static void main(String[] args) {
		// The version is read from the jar manifest, so it logs as null when the app runs outside
		// a packaged jar.
		logger.info("start {} {}...", CryptoHDHotWalletApplication.class.getSimpleName(),
				CryptoHDHotWalletApplication.class.getPackage().getImplementationVersion());
		SpringApplication.run(CryptoHDHotWalletApplication.class, args);
	}

	/**
	 * The schema builder exports the same package, so the mapped entities and the generated DDL
	 * stay in step.
	 */
	final String hdPackage = "com.dallevex.crypto.hd.model";

	/**
	 * None has a default, so startup fails if an endpoint, key or secret is missing.
	 */
	@Value("${crypto.wallet.api.endpoint}")
	String apiEndpoint;

	@Value("${crypto.wallet.api.api-key}")
	String apiKey;

	@Value("${crypto.wallet.api.api-secret}")
	String apiSecret;

	@Value("${crypto.wallet.cold.endpoint}")
	String coldWalletEndpoint;

	@Value("${crypto.wallet.cold.api-key}")
	String coldWalletKey;

	@Value("${crypto.wallet.cold.api-secret}")
	String coldWalletSecret;

	@Primary
	@Bean("EX_REST_CLIENT")
	public RestClient createRestClientForApi() {
		return new RestClient.Builder(this.apiEndpoint).authenticate(this.apiKey, this.apiSecret).build();
	}

	/**
	 * This client is only injected where the bean name HD_COLD_REST_CLIENT is asked for.
	 */
	@Bean("HD_COLD_REST_CLIENT")
	public RestClient createRestClientForColdWallet() {
		logger.info("create REST client for cold wallet...");
		return new RestClient.Builder(this.coldWalletEndpoint).authenticate(this.coldWalletKey, this.coldWalletSecret)
				.build();
	}

	@Bean
	WarpDb createHDRwWarpDb(@Autowired JdbcTemplate jdbcTemplate) {
		logger.info("create warpdb for HD-HOT-WALLET by scanning package: {}", this.hdPackage);
		final WarpDb db = new WarpDb();
		db.setJdbcTemplate(jdbcTemplate);
		db.setBasePackages(Arrays.asList(this.hdPackage));
		return db;
	}

	@Bean
	@Primary
	@ConfigurationProperties("spring.hd-rw-datasource")
	public DataSourceProperties hdRwDataSourceProperties() {
		return new DataSourceProperties();
	}

	@Bean
	DataSource hdRwDataSource(@Autowired DataSourceProperties props) {
		logger.info("create hd rw datasource...");
		return props.initializeDataSourceBuilder().build();
	}
}
