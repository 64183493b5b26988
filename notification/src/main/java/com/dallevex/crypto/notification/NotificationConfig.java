/*
 * Holds the service settings bound from Spring properties. After binding, it splits the Redis node
 * URL into the host and port used to build the Redis client.
 */
package com.dallevex.crypto.notification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NotificationConfig {

    // HTTP server port:
    @Value("${server.port}")
    int serverPort;

    // API endpoint: http://192.168.0.1:8001
    @Value("${crypto.notification.api.endpoint:http://localhost:8001}")
    String apiEndpoint;

    // API token key:
    @Value("${crypto.notification.api.token-key:tokenKey}")
    String apiTokenKey;

    // API token secret:
    @Value("${crypto.notification.api.token-secret:tokenSecret}")
    String apiTokenSecret;

    /**
     * This property has no default, so the first Redis node entry must be configured or startup
     * fails.
     */
    @Value("${crypto.redis.nodes[0]}")
    String redisUrl;

    String redisHost;
    int redisPort;

    @PostConstruct
    public void init() {
        Pattern pattern = Pattern.compile("^redis\\:\\/\\/(.+)\\:(\\d+)$");
        Matcher m = pattern.matcher(redisUrl);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid redis url: " + redisUrl);
        }
        this.redisHost = m.group(1);
        this.redisPort = Integer.parseInt(m.group(2));
    }
}
