/*
 * Boots the Spring management application with scheduled tasks enabled and the JDBC data source
 * auto-configuration switched off, adding the listed configuration classes explicitly. It also
 * publishes two named RestClient beans, one for the API endpoint and one for the UI endpoint. Each
 * client is built from an endpoint property plus a key and secret, and the property defaults apply
 * when the key or secret is not set.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.redis.RedisConfiguration;
import com.dallevex.crypto.view.MvcConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@Import({ CommonConfiguration.class, RedisConfiguration.class, ManageDatabaseConfiguration.class, MvcConfiguration.class })
public class CryptoManageApplication {

    final static Logger logger = LoggerFactory.getLogger(CryptoManageApplication.class);

    public static void main(String[] args) {
        // The implementation version comes from the jar manifest, so it logs as null when the
        // classes are not loaded from a packaged jar.
        logger.info("start {} {}...", CryptoManageApplication.class.getSimpleName(), CryptoManageApplication.class.getPackage().getImplementationVersion());
        SpringApplication.run(CryptoManageApplication.class, args);
    }

    // This property has no default, so startup fails if it is absent; the same holds for the UI
    // endpoint below.
    @Value("${crypto.manage.api.endpoint}")
    String apiEndpoint;

    @Value("${crypto.manage.api.api-key:ManageInternalKey}")
    String apiKey;

    @Value("${crypto.manage.api.api-secret:ManageInternalSecret}")
    String apiSecret;

    // Other beans pick between the two clients by this bean name.
    @Bean("EX_REST_CLIENT")
    public RestClient createRestClientForApi() {
        return new RestClient.Builder(apiEndpoint).authenticate(apiKey, apiSecret).build();
    }

    @Value("${crypto.manage.ui.endpoint}")
    String uiEndpoint;

    @Value("${crypto.manage.ui.api-key:ManageUIInternalKey}")
    String uiKey;

    @Value("${crypto.manage.ui.api-secret:ManageUIInternalSecret}")
    String uiSecret;

    @Bean("UI_REST_CLIENT")
    public RestClient createRestClientForUI() {
        return new RestClient.Builder(uiEndpoint).authenticate(uiKey, uiSecret).build();
    }
}
