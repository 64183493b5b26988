/*
 * Runs an HTTP server whose notification route upgrades requests to websockets. A valid session
 * cookie attaches a user id to the socket. Each socket is indexed by its text handler id in the
 * all-clients set, in the user index, and in the symbol index once the client sends a subscribe
 * message. Closing the socket removes it from all three. broadcast parses five-line Redis
 * messages, drops stale ones per key, and sends the payload over the event bus to the selected
 * handler ids. It needs the verticle deployed, because it uses the verticle's vertx.
 */
package com.dallevex.crypto.notification;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.Token;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.ext.web.Cookie;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.CookieHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts websocket clients and keeps several indexes from handler id to user and symbol.
 * broadcast uses these indexes to route Redis notifications to sockets; it runs on the Redis
 * consumer's thread, not the sockets', so the indexes are concurrent.
 */
public class NotifyVerticle extends AbstractVerticle {

    /**
     * Logger Object.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * JSON Object Mapper.
     */
    final ObjectMapper objectMapper = createObjectMapper();

    /**
     * Invalid JSON error.
     */
    final String errorInvalidJson = "{\"error\":\"INVALID_JSON\"}";
    /**
     * Invalid symbol error.
     */
    final String errorInvalidSymbol = "{\"error\":\"INVALID_SYMBOL\"}";
    /**
     * Invalid action error.
     */
    final String errorInvalidAction = "{\"error\":\"INVALID_ACTION\"}";

    /**
     * Token Key.
     */
    final String tokenKey;
    /**
     * Token Secret.
     */
    final String tokenSecret;

    /**
     * Http server port.
     */
    final int serverPort;

    /**
     * All connected handlers.
     */
    private final Set<String> handlersSet = ConcurrentHashMap.newKeySet(1000);

    /**
     * Handler -> symbol map.
     */
    private final Map<String, String> handlerToSymbolMap = new ConcurrentHashMap<>(1000);
    /**
     * Symbol -> handlers map.
     */
    private final Map<String, Set<String>> symbolToHandlersMap = new ConcurrentHashMap<>(100);

    /**
     * User -> handlers map.
     */
    private final Map<String, Set<String>> userToHandlersMap = new ConcurrentHashMap<>(1000);

    /**
     * Handler -> user map.
     */
    private final Map<String, String> handlerToUserMap = new ConcurrentHashMap<>(1000);

    /**
     * Map: (key, last uni_id).
     */
    Map<String, String> lastUniIdsMap = new HashMap<>(100);

    /**
     * Constructor with notification configuration.
     *
     * @param cfg NotificationConfig object.
     */
    public NotifyVerticle(NotificationConfig cfg) {
        // Token settings and the port are read once here, so the verticle keeps the values the
        // config held at construction.
        this.tokenKey = cfg.apiTokenKey;
        this.tokenSecret = cfg.apiTokenSecret;
        this.serverPort = cfg.serverPort;
    }

    /**
     * Start a http server providing the websocket notification and heartbeat routes.
     */
    @Override
    public void start() {
        // Vert.x calls this on deployment. The cookie handler is added first so that route
        // handlers can read cookies.
        HttpServer server = vertx.createHttpServer();
        // listen:
        Router router = Router.router(vertx);

        // enable cookie:
        router.route().handler(CookieHandler.create());

        // /v1/market/notification:
        Route routeNotify = router.route().method(HttpMethod.GET).path("/v1/market/notification");
        // A missing or undecryptable cookie does not reject the request; the socket simply
        // connects as anonymous with a null user id.
        routeNotify.handler((RoutingContext ctx) -> {
            HttpServerRequest request = ctx.request();
            // parse user token if exist:
            Token t = parseTokenFromCookie(ctx);
            String userId = t == null ? null : String.valueOf(t.userId);
            ServerWebSocket websocket = request.upgrade();
            initWebSocket(websocket, userId);
        });

        // heartbeat:
        Route routeHeartBeat = router.route().method(HttpMethod.GET).path("/heartbeat");
        routeHeartBeat.handler((RoutingContext ctx) -> {
            ctx.response().putHeader("Content-Type", "text/plain").end("200 OK");
        });

        // register handler:
        server.requestHandler(router).listen(this.serverPort, (AsyncResult<HttpServer> result) -> {
            // A failed listen, for example because the port is taken, closes Vert.x and ends the
            // process.
            if (result.succeeded()) {
                logger.info("Vertx started on port(s): {} (http) with context path ''", this.serverPort);
            } else {
                logger.error("Start http server failed on port " + this.serverPort, result.cause());
                // force exit application:
                vertx.close();
                System.exit(1);
            }
        });
    }

    /**
     * Returns null when the "_bitsession_" cookie is absent or when Token.decrypt throws
     * ApiException; a decryption failure is only logged as a warning.
     */
    Token parseTokenFromCookie(RoutingContext ctx) {
        Cookie cookie = ctx.getCookie("_bitsession_");
        if (cookie == null) {
            return null;
        }
        String auth = cookie.getValue();
        if (logger.isDebugEnabled()) {
            logger.debug("decode session cookie.");
        }
        Token token = null;
        try {
            token = Token.decrypt(auth, tokenSecret, tokenKey);
        } catch (ApiException e) {
            logger.warn("decrypt token failed.", e);
        }
        return token;
    }

    /**
     * The handler id is the event bus address Vert.x registers for this socket, and a string sent
     * to it is written as a text frame. This is how broadcast reaches sockets from another thread.
     */
    void initWebSocket(ServerWebSocket websocket, String userId) {
        String handlerId = websocket.textHandlerID();
        logger.info("websocket accept userId: " + userId + ", handlerId: " + handlerId);
        // setup:
        websocket.textMessageHandler((String message) -> {
            logger.info("text message: " + message);
            try {
                // Unknown JSON fields are ignored by the mapper, and malformed JSON is answered
                // with INVALID_JSON. The symbol is checked before the action, so an unknown symbol
                // reports INVALID_SYMBOL whatever the action is.
                IncomingMessage incoming = objectMapper.readValue(message, IncomingMessage.class);
                if (!ScheduledSymbolLoader.isValidSymbol(incoming.symbol)) {
                    websocket.writeTextMessage(errorInvalidSymbol);
                } else if ("subscribe".equals(incoming.action)) {
                    subscribeSymbol(handlerId, incoming.symbol);
                    websocket.writeTextMessage("{\"status\":\"subscribed\"}");
                } else {
                    websocket.writeTextMessage(errorInvalidAction);
                }
            } catch (IOException e) {
                websocket.writeTextMessage(errorInvalidJson);
            }
        });
        websocket.exceptionHandler((Throwable t) -> {
            logger.error("websocket error: " + t.getMessage(), t);
        });
        // The user id captured at connect time is reused here, so the socket leaves exactly the
        // user set it joined.
        websocket.closeHandler((Void e) -> {
            unsubscribeClient(handlerId);
            unsubscribeSymbol(handlerId);
            unsubscribeUser(handlerId, userId);
            logger.info("websocket closed: " + handlerId);
        });
        // subscribe handlerId and user:
        subscribeClient(handlerId);
        subscribeUser(handlerId, userId);
        if (userId == null) {
            websocket.writeTextMessage("{\"status\":\"connected as anonymous user\"}");
        } else {
            websocket.writeTextMessage("{\"status\":\"connected as user " + userId + "\"}");
        }
    }

    /**
     * Expects exactly five newline-separated lines: type, key, uniId, subscriber and JSON payload.
     * split drops only trailing empty strings, so an empty subscriber line is kept. An empty last
     * line, or a payload containing a newline, makes the count differ from five and the message is
     * rejected.
     */
    public void broadcast(String message) {
        if (logger.isDebugEnabled()) {
            logger.debug("try broadcast message: {}", message);
        }
        String[] ss = message.split("\\n");
        if (ss.length != 5) {
            logger.warn("invalid message!");
            return;
        }
        String type = ss[0];
        String key = ss[1];
        String uniId = ss[2];
        // skip duplicated notifications!
        String lastUniId = lastUniIdsMap.get(key);
        // uniIds are compared as strings, per key. If the last uniId for a key is "0012", an
        // incoming "0011" or "0012" is skipped and "0013" is accepted. The stored value changes
        // only for accepted messages.
        if (lastUniId != null && lastUniId.compareTo(uniId) >= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("skip duplicate message for uniId = {}", uniId);
            }
            logger.info("skip duplicate message for uniId = {}", uniId);
            return;
        }
        lastUniIdsMap.put(key, uniId);
        String subscriber = ss[3];
        String json = ss[4];
        // convert to send:
        String sendMsg = "[\"topic_" + type + "\"," + json + "]";
        // An empty subscriber goes to every connected socket. A subscriber containing an
        // underscore is looked up as a symbol, and any other value as a user id. An unknown symbol
        // or user sends nothing.
        if (subscriber.isEmpty()) {
            // broadcast to all handlers:
            EventBus eb = vertx.eventBus();
            for (String handler : handlersSet) {
                eb.send(handler, sendMsg);
            }
        } else if (subscriber.indexOf('_') >= 0) {
            // broadcast to symbol's subscriber handlers:
            Set<String> handlers = symbolToHandlersMap.get(subscriber);
            if (handlers != null) {
                EventBus eb = vertx.eventBus();
                for (String handler : handlers) {
                    eb.send(handler, sendMsg);
                }
            }
        } else {
            // broadcast to user's handlers:
            Set<String> handlers = userToHandlersMap.get(subscriber);
            if (handlers != null) {
                EventBus eb = vertx.eventBus();
                for (String handler : handlers) {
                    eb.send(handler, sendMsg);
                }
            }
        }
    }

    void subscribeClient(String handlerId) {
        handlersSet.add(handlerId);
    }

    void unsubscribeClient(String handlerId) {
        handlersSet.remove(handlerId);
    }

    /**
     * A handler holds at most one symbol. Subscribing again to the same symbol is ignored, and
     * subscribing to a different one first removes the handler from the old symbol's set.
     */
    void subscribeSymbol(String handlerId, String symbol) {
        String existSymbol = handlerToSymbolMap.get(handlerId);
        if (existSymbol != null) {
            if (existSymbol.equals(symbol)) {
                // already subscribed:
                logger.warn("subscribe {} with {} ignored: already subscribed.", symbol, handlerId);
                return;
            }
            unsubscribeSymbol(handlerId);
        }
        handlerToSymbolMap.put(handlerId, symbol);
        Set<String> set = symbolToHandlersMap.get(symbol);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet(1000);
            symbolToHandlersMap.put(symbol, set);
        }
        set.add(handlerId);
        logger.info("subscribe {} with {} ok.", symbol, handlerId);
    }

    /**
     * Called both on socket close and when a handler switches symbol. A handler with no symbol
     * only logs a warning.
     */
    void unsubscribeSymbol(String handlerId) {
        String existSymbol = handlerToSymbolMap.remove(handlerId);
        if (existSymbol != null) {
            Set<String> set = symbolToHandlersMap.get(existSymbol);
            if (set != null) {
                set.remove(handlerId);
                logger.info("unsubscribe {} with {} ok.", existSymbol, handlerId);
            } else {
                logger.warn("unsubscribe {} with {} ignored: not found.", existSymbol, handlerId);
            }
        } else {
            logger.warn("unsubscribe {} with {} ignored: not found.", existSymbol, handlerId);
        }
    }

    /**
     * Anonymous sockets are not indexed by user. One user may have several sockets, each added to
     * the same set.
     */
    void subscribeUser(String handlerId, String userId) {
        if (userId == null) {
            return;
        }
        handlerToUserMap.put(handlerId, userId);
        Set<String> set = userToHandlersMap.get(userId);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            userToHandlersMap.put(userId, set);
        }
        set.add(handlerId);
        logger.info("subscribe user {} {} ok.", userId, handlerId);
    }

    /**
     * When the user's last socket closes, the whole entry is removed, so later broadcasts to that
     * user find no set and send nothing.
     */
    void unsubscribeUser(String handlerId, String userId) {
        if (userId == null) {
            return;
        }
        handlerToUserMap.remove(handlerId);
        Set<String> set = userToHandlersMap.get(userId);
        if (set != null) {
            set.remove(handlerId);
            if (set.isEmpty()) {
                userToHandlersMap.remove(userId);
                logger.info("unsubscribe user {} {} ok: cleared.", userId, handlerId);
            } else {
                logger.info("unsubscribe user {} {} ok: but still others online.", userId, handlerId);
            }
        }
    }

    /**
     * Unknown properties are ignored when reading, which lets client messages carry extra fields
     * without being rejected as INVALID_JSON.
     */
    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }
}
