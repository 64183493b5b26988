/*
 * Builds a Redisson client from the configured mode, nodes and password, with every value read and
 * written as a plain string.
 */
package com.dallevex.crypto.redis;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;

public class RedisClientBuilder {

	public static RedissonClient buildRedissonClient(RedisConfigurationProperties rc) {
		Config config = new Config().setCodec(StringCodec.INSTANCE);
		if ("single".equals(rc.getMode())) {
			SingleServerConfig ssc = config.useSingleServer();
			// Single mode uses only the first configured node; any further nodes are ignored.
			ssc.setAddress(rc.getNodes().get(0));
			// The password is set only when configured, leaving the Redisson default otherwise.
			if (rc.getPassword() != null) {
				ssc.setPassword(rc.getPassword());
			}
		} else if ("cluster".equals(rc.getMode())) {
			ClusterServersConfig csc = config.useClusterServers();
			rc.getNodes().forEach(node -> {
				csc.addNodeAddress(node);
			});
			if (rc.getPassword() != null) {
				csc.setPassword(rc.getPassword());
			}
		} else {
			// Any mode other than "single" or "cluster", including null, fails here before a
			// client is created.
			throw new IllegalArgumentException("Invalid mode: " + rc.getMode());
		}
		return Redisson.create(config);
	}

}
