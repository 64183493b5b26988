/*
 * Checks through an AspectJ proxy that the RoutingWith value is the lookup key while the annotated
 * method runs.
 */
package com.dallevex.crypto.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

public class RoutingDataSourceAspectTest {

	public static class Reader {
		@RoutingWith("slaveDataSource")
		public Object read() {
			return new RoutingDataSource().determineCurrentLookupKey();
		}
	}

	@Test
	void routesOnlyInsideAnnotatedMethod() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new Reader());
		factory.addAspect(RoutingDataSourceAspect.class);
		Reader reader = factory.getProxy();
		assertEquals("slaveDataSource", reader.read());
		// This runs after the proxied call has returned, so the key must be gone again.
		assertNull(new RoutingDataSource().determineCurrentLookupKey());
	}
}
