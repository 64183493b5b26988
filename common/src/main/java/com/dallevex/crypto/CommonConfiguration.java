package com.dallevex.crypto;

import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

/**
 * Beans shared by every program, imported by each application class.
 */
public class CommonConfiguration {

	/**
	 * The zone used for dates and day boundaries; the JVM zone when not set.
	 */
	@Bean
	public ZoneId createZoneId(@Value("${crypto.setting.zone-id:}") String zoneId) {
		return zoneId.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zoneId);
	}
}
