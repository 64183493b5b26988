package com.dallevex.crypto.http;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.annotation.Order;

/**
 * Registry servlet filter. Override to configure orders and urls.
 */
public abstract class AbstractFilterRegistrationBean extends FilterRegistrationBean<Filter> {

    /**
     * Runs after injection, so subclasses may use injected fields in createFilter and
     * getUrlPattern.
     */
    @PostConstruct
    public void init() {
        Filter filter = createFilter();
        setFilter(filter);
        addUrlPatterns(getUrlPattern());
        // The filter's simple class name becomes the registration name, so createFilter must not
        // return null.
        setName(filter.getClass().getSimpleName());
        setOrder(getOrder());
    }

    /**
     * Get the order value of this filter. The default order is 0.
     */
    public int getOrder() {
        Order order = getClass().getAnnotation(Order.class);
        // Without @Order on the subclass the order is 0.
        return order == null ? 0 : order.value();
    }

    /**
     * Get the url pattern of this filter.
     */
    protected abstract String getUrlPattern();

    /**
     * Create the filter instance.
     */
    protected abstract Filter createFilter();
}
