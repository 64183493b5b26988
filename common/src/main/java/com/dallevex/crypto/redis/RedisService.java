package com.dallevex.crypto.redis;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis-backed helpers. Created by RedisConfiguration, so only programs with a Redis client have
 * one.
 */
public class RedisService {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final RedissonClient redisClient;

	public RedisService(RedissonClient redisClient) {
		this.redisClient = redisClient;
	}

	/**
	 * Runs the task only if the lock is free, so of several instances of a program one runs a
	 * scheduled job and the others skip it. The lock is released after the task, or by Redis after
	 * the given seconds if this process dies.
	 */
	public void executeWithLock(String lockName, int seconds, Runnable task) {
		RLock lock = redisClient.getLock(lockName);
		boolean locked;
		try {
			locked = lock.tryLock(0, seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		if (!locked) {
			logger.info("skip task: lock {} is held by others.", lockName);
			return;
		}
		try {
			task.run();
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
}
