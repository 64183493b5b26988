/*
 * Starts the notification service once Spring has injected its configuration. It creates a Vert.x
 * instance, launches the background symbol reload, deploys the websocket verticle and subscribes
 * to the Redis channel "notification". Each Redis message is picked up from the Vert.x event bus,
 * and its "message" text is handed to the verticle's broadcast, which fans it out to connected
 * sockets. If the Redis subscription fails, Vert.x is closed and the process exits with status 1.
 */
package com.dallevex.crypto.notification;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationApplication {

    @Autowired
    NotificationConfig cfg;

    final Logger logger = LoggerFactory.getLogger(getClass());

    Vertx vertx;

    @PostConstruct
    public void start() {
        // The Vert.x instance must exist before subscribeRedis runs, because that method deploys
        // the verticle and creates the Redis client on it.
        this.vertx = Vertx.vertx();
        // 启动后台线程加载交易对列表:
        ScheduledSymbolLoader.start(cfg.apiEndpoint);
        // 订阅Redis消息:
        subscribeRedis(cfg);
    }

    void subscribeRedis(NotificationConfig cfg) {
        NotifyVerticle notify = new NotifyVerticle(cfg);
        vertx.deployVerticle(notify);
        logger.info("create redis client for {}:{}...", cfg.redisHost, cfg.redisPort);
        RedisOptions config = new RedisOptions().setHost(cfg.redisHost).setPort(cfg.redisPort);
        RedisClient redis = RedisClient.create(vertx, config);
        // 监听Redis消息:
        String handlerAddr = "io.vertx.redis.notification";
        // The Redis client delivers messages for the subscribed channel to this event bus address.
        // The consumer is registered before subscribing so that messages arriving right after the
        // subscription already have a handler.
        vertx.eventBus().consumer(handlerAddr, (Message<Object> received) -> {
            JsonObject body = (JsonObject) received.body();
            logger.info("notification: " + body);
            JsonObject value = body.getJsonObject("value");
            String message = value.getString("message");
            // A body whose value has no "message" field is logged but not broadcast.
            if (message != null) {
                notify.broadcast(message);
            }
        });
        redis.subscribe("notification", (AsyncResult<JsonArray> res) -> {
            if (res.succeeded()) {
                logger.info("subscribed redis topic {} ok.", "notification");
            } else {
                logger.error("unable to subscribe redis.", res.cause());
                exit();
            }
        });
    }

    String getEnv(String key, String defaultValue) {
        return System.getenv().getOrDefault(key, defaultValue);
    }

    void exit() {
        this.vertx.close();
        System.exit(1);
    }
}
