/*
 * Serves the signed-in user's order operations: reading one order, its match details, paged lists
 * of active or all orders, and creating or cancelling orders. Each handler takes the user from
 * AuthContext and passes that id to orderService, so every lookup is scoped to the caller. Read
 * handlers carry RoutingWith("slaveDataSource"), while the two write handlers carry MetricWith
 * names instead. Writes first check the canTrade flag. Order creation then validates the bean
 * against orderFeaturesConfiguration, runs preOrderProcessService, and converts the bean into a
 * ValidatedOrderBean before orderService creates the order.
 */
package com.dallevex.crypto.web.api.v1;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.datasource.RoutingWith;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.extension.PreOrderProcessService;
import com.dallevex.crypto.jmx.OrderFeaturesConfigurationMBean;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.order.ValidatedOrderBean;
import com.dallevex.crypto.store.model.MatchDetail;
import com.dallevex.crypto.store.model.Order;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.web.AuthContext;
import com.dallevex.crypto.web.api.v1.bean.OrderBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/trade")
public class TradeApiController extends AbstractApiController {

    /**
     * Feature switches that createOrder hands to orderBean.validate before any pre-processing or
     * logging happens.
     */
    @Autowired
    OrderFeaturesConfigurationMBean orderFeaturesConfiguration;

    /**
     * Called once per createOrder with the trace id, user id, order type and symbol, after
     * validation and before the ValidatedOrderBean is built.
     */
    @Autowired
    PreOrderProcessService preOrderProcessService;

    @GetMapping("/orders/{orderId}")
    @RoutingWith("slaveDataSource")
    public Order getOrder(@PathVariable("orderId") long orderId) {
        // The caller's id is passed with orderId, so the lookup is tied to the current user.
        User user = AuthContext.getRequiredCurrentUser();
        return orderService.getOrderByIdAndUser(orderId, user.id);
    }

	/**
	 * Answers with {"matches": [...]} for one of the caller's orders. limit defaults to 100 and is
	 * passed as given to getOrderMatchDetails.
	 */
	@GetMapping("/orders/{orderId}/matches")
	@RoutingWith("slaveDataSource")
	public Map<String,List<MatchDetail>> getOrderMatches(@PathVariable("orderId") long orderId,@RequestParam(value = "limit",defaultValue = "100") int limit) {
		User user = AuthContext.getRequiredCurrentUser();
		// The order is loaded with the caller's id before the match query, so its status can be
		// checked first.
		Order order = orderService.getOrderByIdAndUser(orderId, user.id);
		// Matches are queried only in these four statuses. Any other status returns an empty list
		// without a query.
		if(order.status!=OrderStatus.FULLY_FILLED&&order.status!=OrderStatus.PARTIAL_CANCELLED&&order.status!=OrderStatus.PARTIAL_FILLED&&order.status!=OrderStatus.SEQUENCED){
			return MapUtil.of("matches", Collections.emptyList());
		}
		// This query takes only orderId and limit; the tie to the user comes from the order lookup
		// above.
		List<MatchDetail> matches = orderService.getOrderMatchDetails(orderId,limit);
		return MapUtil.of("matches", matches);
	}

    @GetMapping("/orders/active")
    @RoutingWith("slaveDataSource")
    public Map<String, Order[]> getActiveOrders(@RequestParam(value = "symbol", defaultValue = "") String symbol,
            @RequestParam(value = "offsetId", defaultValue = "0") long offsetId,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        // limit and offsetId are checked before any database access.
        if (limit < 1 || limit > 100) {
            // For example, limit=0 or limit=101 fails with PARAMETER_INVALID naming the field
            // "limit", while limit=100 passes.
            throw new ApiException(ApiError.PARAMETER_INVALID, "limit", "Parameter limit must be 1 ~ 100.");
        }
        if (offsetId < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "offsetId",
                    "Parameter offsetId must be equal or greater than zero.");
        }
        // An empty symbol means all symbols. A non-empty one must name a Symbol constant,
        // otherwise valueOf throws.
        if (!symbol.isEmpty()) {
            // The result is discarded; the call is kept only for validation. For example, "" skips
            // it, while a string matching no Symbol constant throws.
            Symbol.valueOf(symbol);
        }
        User user = AuthContext.getRequiredCurrentUser();
        List<Order> orders = null;
        // An offsetId of 0 asks for the first page. Otherwise it is passed on so the service can
        // page from that id.
        if (offsetId == 0) {
            // The overload without offsetId is used for the first page; both overloads receive the
            // possibly empty symbol string unchanged.
            orders = orderService.getActiveOrdersByUser(user.id, symbol, limit);
        } else {
            orders = orderService.getActiveOrdersByUser(user.id, symbol, offsetId, limit);
        }
        // Orders whose type starts with "CANCEL" are dropped after the query. A page can therefore
        // hold fewer than limit entries.
        return MapUtil.of("orders", orders.stream().filter(order -> !order.type.name().startsWith("CANCEL"))
                .toArray(Order[]::new));
    }

    /**
     * Uses the same limit, offsetId and symbol checks, the same paging choice and the same CANCEL
     * filter as getActiveOrders. It reads through getOrdersByUser instead of
     * getActiveOrdersByUser.
     */
    @GetMapping("/orders")
    @RoutingWith("slaveDataSource")
    public Map<String, Order[]> getOrders(@RequestParam(value = "symbol", defaultValue = "") String symbol,
            @RequestParam(value = "offsetId", defaultValue = "0") long offsetId,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        if (limit < 1 || limit > 100) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "limit", "Parameter limit must be 1 ~ 100.");
        }
        if (offsetId < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "offsetId",
                    "Parameter offsetId must be equal or greater than zero.");
        }
        if (!symbol.isEmpty()) {
            Symbol.valueOf(symbol);
        }
        User user = AuthContext.getRequiredCurrentUser();
        List<Order> orders = null;
        if (offsetId == 0) {
            orders = orderService.getOrdersByUser(user.id, symbol, limit);
        } else {
            orders = orderService.getOrdersByUser(user.id, symbol, offsetId, limit);
        }
        return MapUtil.of("orders", orders.stream().filter(order -> !order.type.name().startsWith("CANCEL"))
                .toArray(Order[]::new));
    }

    @PostMapping("/orders")
    @MetricWith("api_create_order")
    public Order createOrder(@RequestBody OrderBean orderBean) {
        // The trade permission is checked before validation, pre-processing or logging.
        if (!AuthContext.getCurrentAuth().canTrade) {
            throw new ApiException(ApiError.USER_CANNOT_TRADE);
        }

        // validate disabled features:
        orderBean.validate(orderFeaturesConfiguration);

        // One trace id is read here and reused in preProcess, the log line and
        // orderService.createOrder.
        String traceId = AuthContext.getTraceId();
        // Runs before the order bean is built. The same traceId is passed to createOrder to
        // correlate the logs.
        preOrderProcessService.preProcess(traceId, AuthContext.getCurrentUser().id, orderBean.type, orderBean.symbol);
        logger.info("[{}] try create order: {}", traceId, orderBean);
        // The required user is fetched after preProcess, which read its id through getCurrentUser;
        // this user's id is the one sent to orderService.
        User user = AuthContext.getRequiredCurrentUser();
        ValidatedOrderBean vbean = null;
        // Limit and market orders also carry the features from toFeatures(); cancel orders copy
        // only the properties. Any other type is rejected.
        switch (orderBean.type) {
        // The four limit and market cases run identical steps. CANCEL_BUY and CANCEL_SELL skip
        // toFeatures, so vbean.features is not set for them here.
        case BUY_LIMIT:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            vbean.features = orderBean.toFeatures();
            break;
        case SELL_LIMIT:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            vbean.features = orderBean.toFeatures();
            break;
        case BUY_MARKET:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            vbean.features = orderBean.toFeatures();
            break;
        case SELL_MARKET:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            vbean.features = orderBean.toFeatures();
            break;
        case CANCEL_BUY:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            break;
        case CANCEL_SELL:
            vbean = new ValidatedOrderBean();
            vbean.copyPropertiesFrom(orderBean);
            break;
        default:
            // Reached by any order type other than the six listed cases, after preProcess and the
            // log line have already run.
            throw new ApiException(ApiError.PARAMETER_INVALID, "orderType", "Unsupported order type.");
        }
        return orderService.createOrder(traceId, user.id, vbean);
    }

    /**
     * Applies the same canTrade check as createOrder but no feature validation or pre-processing.
     * It passes the fixed reason "CANCEL" with the trace id, user id and orderId.
     */
    @PostMapping("/orders/{orderId}/cancel")
    @MetricWith("api_cancel_order")
    public Order cancelOrder(@PathVariable("orderId") long orderId) {
        if (!AuthContext.getCurrentAuth().canTrade) {
            throw new ApiException(ApiError.USER_CANNOT_TRADE);
        }
        String traceId = AuthContext.getTraceId();
        return orderService.cancelOrder(traceId, AuthContext.getCurrentUser().id, orderId, "CANCEL");
    }
}
