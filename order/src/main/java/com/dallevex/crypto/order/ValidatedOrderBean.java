/*
 * Carries order request fields that OrderService dispatches on by type and passes on to
 * OrderHandler. toString prints only type, symbol, price, amount and features.
 */
package com.dallevex.crypto.order;

import com.dallevex.crypto.bean.AbstractBean;
import com.dallevex.crypto.enums.OrderType;

import java.math.BigDecimal;

public class ValidatedOrderBean extends AbstractBean {
	
    public OrderType type;
    public String source;
    public String symbol;
    public String mining;
    public BigDecimal price;
    public BigDecimal amount;
    public BigDecimal triggerOn;
    public long targetOrderId;
    public int features;

    @Override
    public String toString() {
        return String.format("{ValidatedOrderBean: type=%s, symbol=%s, price=%s, amount=%s, features=%s}",
                this.type, this.symbol, this.price, this.amount, this.features
        );
    }
}
