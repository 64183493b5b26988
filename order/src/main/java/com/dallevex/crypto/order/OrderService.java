/*
 * Accepts order requests, has OrderHandler create and store the order for each order type, then
 * publishes a SequenceMessage with the order's sequence index, symbol and id to the
 * "q_order_to_seq" queue. Cancellation first loads the target order and checks its owner, type and
 * status. It then goes through the same create-then-send path with a cancel order. In each create
 * path the message is sent only after the handler returns, so a handler that throws sends nothing.
 * The remaining methods are read-only queries over orders and match details, newest id first, with
 * paging by an offset id.
 */
package com.dallevex.crypto.order;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.message.SequenceMessage;
import com.dallevex.crypto.messaging.MessageProducer;
import com.dallevex.crypto.metrics.Metrics;
import com.dallevex.crypto.metrics.TimerMetric;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.MatchDetail;
import com.dallevex.crypto.store.model.Order;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Store orders and send sequence message to queue.
 */
@Component
public class OrderService extends AbstractDbService {

	@Autowired
	SpotAccountService accountService;

	@Autowired
	OrderHandler orderHandler;

	@Autowired
	@Qualifier("prod_order_seq")
	MessageProducer<SequenceMessage> sequenceMessageProducer;

	/**
	 * Each order type gets its own timing metric, named after the type. The try-with-resources
	 * closes the timer even when a cancel or unknown type throws ApiException. Cancel types are
	 * refused here because cancels go through cancelOrder, which builds them from an existing
	 * order.
	 */
	public Order createOrder(String traceId, long userId, ValidatedOrderBean vbean) {
		Order order = null;
		// metrics:
		try (TimerMetric m = Metrics.measureTime(vbean.type.name())) {
			// execute according to type:
			switch (vbean.type) {
			case BUY_LIMIT:
				order = createBuyLimitOrder(traceId, userId, vbean);
				break;
			case SELL_LIMIT:
				order = createSellLimitOrder(traceId, userId, vbean);
				break;
			case BUY_MARKET:
				order = createBuyMarketOrder(traceId, userId, vbean);
				break;
			case SELL_MARKET:
				order = createSellMarketOrder(traceId, userId, vbean);
				break;
			case CANCEL_BUY:
			case CANCEL_SELL:
				throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Cannot create a CancelOrder.");
			default:
				throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Unsupported order type.");
			}
		}
		return order;
	}

	Order createBuyLimitOrder(String traceId, long userId, ValidatedOrderBean bean) {

		// The handler builds and stores the order before the message is sent, so the queue only
		// carries ids of orders that were created.
		Order order = this.orderHandler.createBuyLimitOrder(traceId, userId, bean);
		logger.info("[{}] order created: {}", traceId, order);
		doSendMessage(traceId, order);
		return order;
	}

	Order createSellLimitOrder(String traceId, long userId, ValidatedOrderBean bean) {
		Order order = this.orderHandler.createSellLimitOrder(traceId, userId, bean);
		logger.info("[{}] order created: {}", traceId, order);
		doSendMessage(traceId, order);
		return order;
	}

	public Order createBuyMarketOrder(String traceId, long userId, ValidatedOrderBean bean) {
		Order order = this.orderHandler.createBuyMarketOrder(traceId, userId, bean);
		logger.info("[{}] order created: {}", traceId, order);
		doSendMessage(traceId, order);
		return order;
	}

	public Order createSellMarketOrder(String traceId, long userId, ValidatedOrderBean bean) {
		Order order = this.orderHandler.createSellMarketOrder(traceId, userId, bean);
		logger.info("[{}] sell market order created: {}", traceId, order);
		doSendMessage(traceId, order);
		return order;
	}

	/**
	 * A missing order and an order owned by another user raise the same ORDER_NOT_FOUND error, so
	 * a caller cannot tell another user's order apart from a nonexistent id.
	 */
	public Order cancelOrder(String traceId, long expectedUserId, long orderId, String source) {

		// check order:
		Order targetOrder = fetchOrderById(orderId);
		if (targetOrder == null || targetOrder.userId != expectedUserId) {
			throw new ApiException(ApiError.ORDER_NOT_FOUND, "orderId", "Order not found.");
		}

		// map order type:
		OrderType cancelType = null;
		// Limit orders map to the cancel type of their side. Market orders can be cancelled only
		// when they carry a non-zero trigger price. For example, a BUY_MARKET with triggerOn 0 is
		// refused, while one with triggerOn 100 maps to CANCEL_BUY.
		switch (targetOrder.type) {
		case BUY_LIMIT:
			cancelType = OrderType.CANCEL_BUY;
			break;
		case SELL_LIMIT:
			cancelType = OrderType.CANCEL_SELL;
			break;
		case BUY_MARKET:
			if (targetOrder.triggerOn.signum() == 0) {
				throw new ApiException(ApiError.PARAMETER_INVALID, "orderId",
						"Cannot cancel a buy-market order without trigger.");
			}
			cancelType = OrderType.CANCEL_BUY;
			break;
		case SELL_MARKET:
			if (targetOrder.triggerOn.signum() == 0) {
				throw new ApiException(ApiError.PARAMETER_INVALID, "orderId",
						"Cannot cancel a sell-market order without trigger.");
			}
			cancelType = OrderType.CANCEL_SELL;
			break;
		case CANCEL_BUY:
		case CANCEL_SELL:
			throw new ApiException(ApiError.PARAMETER_INVALID, "type", "Cannot cancel a CancelOrder.");
		default:
			throw new ApiException(ApiError.PARAMETER_INVALID, "orderId", "Parameter orderId is not a valid order.");
		}

		// check order.status == SEQUENCED / PARTIAL_FILLED
		if (targetOrder.status != OrderStatus.PARTIAL_FILLED && targetOrder.status != OrderStatus.SEQUENCED) {
			// Any status other than SEQUENCED or PARTIAL_FILLED ends here, including SUBMITTED,
			// which the active-order queries below still count as active.
			throw new ApiException(ApiError.ORDER_CANNOT_CANCEL, "Cannot cancel order with status: " + targetOrder.status);
		}

		// The cancel order records the given source and the target order, and is sent through the
		// same sequence queue as new orders.
		Order order = this.orderHandler.createCancelOrder(traceId, source, cancelType, targetOrder);

		logger.info("[{}] cancel order created: {}, cancel={}", traceId, order, targetOrder.id);
		doSendMessage(traceId, order);
		return order;
	}

	/**
	 * Unlike fetchOrderById, a missing id raises ORDER_NOT_FOUND instead of returning null.
	 */
	public Order getOrderById(long id) {
		Order order = db.fetch(Order.class, id);
		if (order == null) {
			throw new ApiException(ApiError.ORDER_NOT_FOUND);
		}
		return order;
	}

	/**
	 * Ownership is checked after loading, so a foreign order and a missing one give the same
	 * error.
	 */
	public Order getOrderByIdAndUser(long id, long userId) {
		Order order = getOrderById(id);
		if (order.userId != userId) {
			throw new ApiException(ApiError.ORDER_NOT_FOUND);
		}
		return order;
	}

	/**
	 * Returns at most limit match details for the order, highest id first.
	 */
	public List<MatchDetail> getOrderMatchDetails(long orderId, int limit) {
		return db.from(MatchDetail.class).where("orderId = ?", orderId).orderBy("id").desc().limit(limit).list();
	}

	public Order fetchOrderById(long id) {
		return db.fetch(Order.class, id);
	}

	/**
	 * Latest orders across all users, highest id first. It serves as the first page for the offset
	 * variant below.
	 */
	public List<Order> getOrders(int limit) {
		return db.from(Order.class).orderBy("id").desc().limit(limit).list();
	}

	/**
	 * Keyset paging: pass the smallest id of the previous page as offsetId. For example, a page
	 * ending at id 500 is followed by getOrders(500, limit), which returns only ids below 500.
	 */
	public List<Order> getOrders(long offsetId, int limit) {
		// SELECT * FROM orders WHERE id < offsetId ORDER BY id DESC LIMIT limit
		return db.from(Order.class).where("id < ?", offsetId).orderBy("id").desc().limit(limit).list();
	}

	/**
	 * Here "active" means SEQUENCED, SUBMITTED or PARTIAL_FILLED. A null or empty symbol matches all
	 * symbols.
	 */
	public List<Order> getActiveOrdersByUser(long userId, String symbol, int limit) {
		if (symbol == null || symbol.isEmpty()) {
			// "SELECT * FROM orders WHERE userId = ? AND (status = ? OR status = ? OR status = ?) ORDER BY
			// id DESC LIMIT limit"
			return db.from(Order.class).where("userId = ? AND (status = ? or status = ? or status = ?)", userId,
					OrderStatus.SEQUENCED, OrderStatus.SUBMITTED, OrderStatus.PARTIAL_FILLED).orderBy("id").desc().limit(limit)
					.list();
		}

		return db.from(Order.class)
				.where("userId = ? AND symbol = ? AND (status = ? or status = ? or status = ?)", userId, symbol,
						OrderStatus.SEQUENCED, OrderStatus.SUBMITTED, OrderStatus.PARTIAL_FILLED)
				.orderBy("id").desc().limit(limit).list();
	}

	/**
	 * Same filter as the method above, restricted to ids below offsetId for paging through older
	 * active orders.
	 */
	public List<Order> getActiveOrdersByUser(long userId, String symbol, long offsetId, int limit) {
		if (symbol == null || symbol.isEmpty()) {
			return db.from(Order.class)
					.where("id < ? AND userId = ? AND (status = ? or status = ? or status = ?)", offsetId, userId,
							OrderStatus.SEQUENCED,
							OrderStatus.SUBMITTED, OrderStatus.PARTIAL_FILLED)
					.orderBy("id").desc().limit(limit).list();
		}
		return db
				.from(Order.class).where("id < ? AND userId = ? AND symbol = ? AND (status = ? or status = ? or status = ?)",
						offsetId, userId, symbol, OrderStatus.SEQUENCED, OrderStatus.SUBMITTED, OrderStatus.PARTIAL_FILLED)
				.orderBy("id").desc().limit(limit).list();
	}

	/**
	 * Returns the user's orders in any status, newest first. A null or empty symbol drops the
	 * symbol filter.
	 */
	public List<Order> getOrdersByUser(long userId, String symbol, int limit) {
		if (symbol == null || symbol.isEmpty()) {
			return db.from(Order.class).where("userId = ?", userId).orderBy("id").desc().limit(limit).list();
		}
		return db.from(Order.class).where("userId = ? AND symbol = ?", userId, symbol).orderBy("id").desc().limit(limit).list();
	}

	/**
	 * Paged form of the method above, returning only ids below offsetId.
	 */
	public List<Order> getOrdersByUser(long userId, String symbol, long offsetId, int limit) {
		if (symbol == null || symbol.isEmpty()) {
			return db.from(Order.class).where("id < ? AND userId = ?", offsetId, userId).orderBy("id").desc().limit(limit)
					.list();
		}
		return db.from(Order.class).where("id < ? AND userId = ? AND symbol = ?", offsetId, userId, symbol).orderBy("id").desc()
				.limit(limit).list();
	}

	/**
	 * The message holds only the sequence index, symbol and order id. None of the order's other
	 * fields travel with it.
	 */
	void doSendMessage(String traceId, Order order) {
		sequenceMessageProducer.sendMessage("q_order_to_seq",
				new SequenceMessage(traceId, order.sequenceIndex, order.symbol, order.id));
		logger.info("[{}] sent order message {} to sequence queue ok.", traceId, order.id);
	}

}
