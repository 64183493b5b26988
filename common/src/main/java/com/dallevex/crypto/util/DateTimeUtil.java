/*
 * Reads the current date and time and formats epoch-millisecond timestamps, all in one shared zone
 * held in a static field. That field starts as the JVM default zone. When Spring initialises the
 * bean, init replaces it with the injected ZoneId. Static callers that run before then see the
 * system default.
 */
package com.dallevex.crypto.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DateTimeUtil {

	@Autowired
	ZoneId zoneId;

	@PostConstruct
	public void init() {
		// Falls back to the system default when no ZoneId was injected, so this step never stores
		// null.
		defaultZoneId = zoneId == null ? ZoneId.systemDefault() : zoneId;
	}

	public static ZoneId getZoneId() {
		return defaultZoneId;
	}

	public static LocalDate getLocalDate() {
		return getLocalDateTime().toLocalDate();
	}

	public static LocalTime getLocalTime() {
		return getLocalDateTime().toLocalTime();
	}

	public static LocalDateTime getLocalDateTime() {
		// Reads the wall clock in defaultZoneId before dropping the zone, so getLocalDate and
		// getLocalTime follow the same zone.
		return ZonedDateTime.now(defaultZoneId).toLocalDateTime();
	}

	public static String timestampToDateTimeZoneString(long ts) {
		ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), defaultZoneId);
		return zdt.format(DT_ZONE_FORMATTER);
	}

	public static String timestampToString(long ts) {
		ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), defaultZoneId);
		return zdt.toLocalDateTime().format(DT_FORMATTER);
	}

	public static String timestampToDateString(long ts) {
		ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), defaultZoneId);
		return zdt.toLocalDateTime().format(DAY_FORMATTER);
	}

	public static String timestampToTimeString(long ts) {
		ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), defaultZoneId);
		return zdt.toLocalDateTime().format(TIME_FORMATTER);
	}

	/**
	 * VV prints the zone ID; for example, ts 0 in zone UTC gives "1970-01-01 00:00:00 UTC".
	 */
	static final DateTimeFormatter DT_ZONE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss VV",
			Locale.US);
	static final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS", Locale.US);
	static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.US);
	/**
	 * Drops seconds and milliseconds.
	 */
	static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

	static ZoneId defaultZoneId = ZoneId.systemDefault();

}
