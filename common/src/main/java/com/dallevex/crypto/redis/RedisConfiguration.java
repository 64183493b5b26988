/*
 * Registers a Redisson client bean built from the configuration properties, then a RedisService
 * bean wrapping that client, so Spring must create the client before the service.
 */
package com.dallevex.crypto.redis;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class RedisConfiguration {

	/**
	 * Client setup, including the mode check, is delegated to RedisClientBuilder.
	 */
	@Bean
	public RedissonClient createRedisClient(@Autowired RedisConfigurationProperties rc) {
		return RedisClientBuilder.buildRedissonClient(rc);
	}

	@Bean
	public RedisService createRedisService(@Autowired RedissonClient redisClient) {
		return new RedisService(redisClient);
	}

}
