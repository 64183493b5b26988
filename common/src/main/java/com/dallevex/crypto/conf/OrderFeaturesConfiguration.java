/*
 * Holds eight order-feature switches bound from crypto.order.features.* properties, each false
 * when its property is unset, and exposes them through plain getters. After the fields are
 * injected, init checks that the switches fit together before any caller reads them.
 */
package com.dallevex.crypto.conf;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Feature switches for orders, all disabled by default. For example, hidden
 * orders can be enabled or disabled for the order book.
 *
 */
@Component
public class OrderFeaturesConfiguration {

	@Value("${crypto.order.features.enable-mining:false}")
	private boolean enableMining;

	@Value("${crypto.order.features.enable-fill-or-kill:false}")
	private boolean enableFillOrKill;

	@Value("${crypto.order.features.enable-immediate-or-cancel:false}")
	private boolean enableImmediateOrCancel;

	@Value("${crypto.order.features.enable-post-only:false}")
	private boolean enablePostOnly;

	@Value("${crypto.order.features.enable-hidden:false}")
	private boolean enableHidden;

	/**
	 * Acts as a prerequisite: enable-trailing-stop may only be true when this is true.
	 */
	@Value("${crypto.order.features.enable-stop:false}")
	private boolean enableStop;

	@Value("${crypto.order.features.enable-stop-limit:false}")
	private boolean enableStopLimit;

	@Value("${crypto.order.features.enable-trailing-stop:false}")
	private boolean enableTrailingStop;

	@PostConstruct
	public void init() {
		// Trailing stop is the only switch tied to enableStop, so stop-limit may be on while
		// enableStop is false. Throwing here fails the bean's creation, which stops the
		// application context from starting.
		if (!enableStop) {
			if (enableTrailingStop) {
				throw new IllegalArgumentException("Cannot enable trailing stop when enableStop = false.");
			}
		}
	}

	public boolean isEnableMining() {
		return enableMining;
	}

	public boolean isEnableFillOrKill() {
		return enableFillOrKill;
	}

	public boolean isEnableImmediateOrCancel() {
		return enableImmediateOrCancel;
	}

	public boolean isEnablePostOnly() {
		return enablePostOnly;
	}

	public boolean isEnableHidden() {
		return enableHidden;
	}

	public boolean isEnableStop() {
		return enableStop;
	}

	public boolean isEnableStopLimit() {
		return enableStopLimit;
	}

	public boolean isEnableTrailingStop() {
		return enableTrailingStop;
	}

}
