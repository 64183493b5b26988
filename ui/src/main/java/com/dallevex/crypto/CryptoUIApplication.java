/*
 * Boots the UI web application and defines the beans it needs beyond the imported common, Redis
 * and MVC configurations. Settings under crypto.ui.api build two clients for the same API
 * endpoint, one signed with the API key and secret and one without credentials. JDBC data-source
 * auto-configuration is excluded, so the data source is built here from the
 * spring.ui-rw-datasource properties. WarpDb is wired onto the context's JdbcTemplate to map
 * classes in the ui.model package, and a JavaMailSender is configured from crypto.smtp settings.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.redis.RedisConfiguration;
import com.dallevex.crypto.ui.web.ProxyClient;
import com.dallevex.crypto.ui.web.mvc.i18n.Translators;
import com.dallevex.crypto.ui.web.mvc.i18n.TranslatorsBuilder;
import com.dallevex.crypto.view.MvcConfiguration;
import com.dallevex.warpdb.WarpDb;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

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
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class })
@Import(value = { CommonConfiguration.class, RedisConfiguration.class, MvcConfiguration.class })
public class CryptoUIApplication {

    static final Logger logger = LoggerFactory.getLogger(CryptoUIApplication.class);
    // Read from the jar manifest's Implementation-Version; it is null when the package declares
    // none, and the startup log then prints null.
    public static final String VERSION = CryptoUIApplication.class.getPackage().getImplementationVersion();

    public static void main(String[] args) {
        logger.info("start {} {}...", CryptoUIApplication.class.getSimpleName(), VERSION);
        SpringApplication.run(CryptoUIApplication.class, args);
    }

    // ----customize bean-------------------------------------------------------

    @Value("${crypto.ui.api.endpoint}")
    String apiEndpoint;

    @Value("${crypto.ui.api.api-key}")
    String apiKey;

    @Value("${crypto.ui.api.api-secret}")
    String apiSecret;

    @Bean("EX_REST_CLIENT")
    public RestClient createRestClient() {
        // This client signs its requests with the configured key and secret; the bean name
        // EX_REST_CLIENT lets injection points select it by qualifier.
        RestClient client = new RestClient.Builder(this.apiEndpoint)
                .authenticate(this.apiKey, this.apiSecret)
                .build();
        return client;
    }

    @Bean
    public Translators buildTranslators() throws IOException {
        return TranslatorsBuilder.buildTranslators("i18n");
    }

    @Bean
    public ProxyClient createProxyClient() {
        // Uses the same endpoint as the REST client but is given no credentials.
        return new ProxyClient.Builder(this.apiEndpoint).build();
    }

    // ----ui-datasource-------------------------------------------------------

    @Bean
    WarpDb createWarpDb(@Autowired JdbcTemplate jdbcTemplate) {
        final String packageName = "com.dallevex.crypto.ui.model";
        logger.info("create warpdb by scanning package: {}", packageName);
        WarpDb db = new WarpDb();
        db.setJdbcTemplate(jdbcTemplate);
        // WarpDb looks for entity classes only in this one package, so entities placed elsewhere
        // are not mapped.
        db.setBasePackages(Arrays.asList(packageName));
        return db;
    }

    // Marked primary so that this properties object, bound from spring.ui-rw-datasource, is the
    // one injected into createDataSource when other DataSourceProperties beans exist.
    @Primary
    @Bean
    @ConfigurationProperties("spring.ui-rw-datasource")
    DataSourceProperties uiRwDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    DataSource createDataSource(@Autowired DataSourceProperties dataSourceProperties) {
        logger.info("create ui rw datasource...");
        // Builds the data source from the bound URL, user and password; this bean takes the place
        // of the excluded auto-configured one.
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    // javaMailSender ------------------------------------------------------------------------------------------------

    @Bean
    public JavaMailSender createJavaMailSender(//
            @Value("${crypto.smtp.host:}") String smtpHost, //
            @Value("${crypto.smtp.port:465}") int port, //
            @Value("${crypto.smtp.username:}") String username, //
            @Value("${crypto.smtp.password:}") String password, //
            @Value("${crypto.smtp.debug:false}") boolean debug //
    ) {
        logger.info("create java mail sender for smtp {}:{}...", smtpHost, port);
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setDefaultEncoding("UTF-8");
        sender.setHost(smtpHost);
        sender.setPort(port);
        sender.setUsername(username);
        sender.setPassword(password);
        Properties javaMailProperties = new Properties();
        // Authentication is always requested, even when username and password fall back to empty
        // strings.
        javaMailProperties.setProperty("mail.smtp.auth", "true");
        javaMailProperties.setProperty("mail.transport.protocol", "smtp");
        if (debug) {
            javaMailProperties.setProperty("mail.debug", "true");
        }
        // Transport security follows the port: 465, the default, turns on implicit SSL, 587 turns
        // on STARTTLS, and any other port gets neither.
        if (port == 465) {
            javaMailProperties.setProperty("mail.smtp.ssl.enable", "true");
        }
        if (port == 587) {
            javaMailProperties.setProperty("mail.smtp.starttls.enable", "true");
        }
        sender.setJavaMailProperties(javaMailProperties);
        return sender;
    }

}
