package com.dallevex.crypto.notification;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Vert.x serves the port, so no servlet web server is started, and only this package is scanned:
 * the notification program needs no database and no other bean of the shared modules.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class CryptoNotificationApplication {

    public static void main(String[] args) {
        new SpringApplicationBuilder(CryptoNotificationApplication.class).web(WebApplicationType.NONE).run(args);
    }
}
