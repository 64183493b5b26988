/*
 * Holds the crypto.redis settings, which Spring Boot binds through the setters. The getters return
 * the bound values as they are, and any key left out of the configuration stays null.
 */
package com.dallevex.crypto.redis;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings under crypto.redis: mode ("single" or "cluster"), nodes ("redis://host:port") and an
 * optional password.
 */
@Component
@ConfigurationProperties("crypto.redis")
public class RedisConfigurationProperties {

	private String mode;
	private List<String> nodes;
	private String password;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public List<String> getNodes() {
		return nodes;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
