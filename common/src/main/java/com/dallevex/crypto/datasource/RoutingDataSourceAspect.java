package com.dallevex.crypto.datasource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;

/**
 * Sets the routing key around a @RoutingWith method. It runs before any transaction advice on
 * the same call (that has the lowest precedence), so the transaction's connection comes from the
 * chosen data source. It must still run after Spring's ExposeInvocationInterceptor (highest
 * precedence + 1), which the binding of the annotation needs.
 */
@Aspect
@Order(0)
public class RoutingDataSourceAspect {

	@Around("@annotation(routingWith)")
	public Object routing(ProceedingJoinPoint joinPoint, RoutingWith routingWith) throws Throwable {
		String previous = RoutingDataSource.currentKey.get();
		RoutingDataSource.currentKey.set(routingWith.value());
		try {
			return joinPoint.proceed();
		} finally {
			if (previous == null) {
				RoutingDataSource.currentKey.remove();
			} else {
				RoutingDataSource.currentKey.set(previous);
			}
		}
	}
}
