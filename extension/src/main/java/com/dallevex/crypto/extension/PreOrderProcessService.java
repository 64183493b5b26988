package com.dallevex.crypto.extension;

import com.dallevex.crypto.enums.OrderType;
import com.dallevex.crypto.service.AbstractService;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Process an order before it is created by passing it to each pre order handler, in the order of
 * their priority. A handler refuses the order by throwing an ApiException.
 */
@Component
public class PreOrderProcessService extends AbstractService {

    @Autowired(required = false)
    List<PreOrderHandler> handlers = Arrays.asList(new PreOrderHandler[0]);

    @PostConstruct
    public void init() {
        logger.info("[pre-order-process] there are {} pre order handlers.", this.handlers.size());
    }

    public void preProcess(String traceId, long userId, OrderType orderType, String symbol) {
        for (PreOrderHandler handler : this.handlers) {
            handler.preProcess(traceId, userId, orderType, symbol);
        }
    }
}
