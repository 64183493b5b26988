/*
 * Wraps one shared ObjectMapper that turns objects into JSON text or bytes and reads them back,
 * either into a class or, through the TypeReference constants, into generic maps. The read and
 * write helpers turn Jackson's checked exceptions into UncheckedIOException, except writeJson to a
 * stream, which leaves its IOException checked. buildJsonFromMap assembles an object by hand from
 * values that are already JSON.
 */
package com.dallevex.crypto.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Shared JSON mapper. Output is always one line, since JSON is embedded in line-based messages.
 */
public class JsonUtil {

	/**
	 * The anonymous subclasses keep the generic type, so readJson(str, TYPE_MAP_STRING_OBJECT)
	 * yields a Map<String, Object> rather than a raw Map.
	 */
	public static final TypeReference<Map<String, Object>> TYPE_MAP_STRING_OBJECT = new TypeReference<Map<String, Object>>() {
	};

	public static final TypeReference<Map<String, String>> TYPE_MAP_STRING_STRING = new TypeReference<Map<String, String>>() {
	};

	public static final TypeReference<Map<String, Boolean>> TYPE_MAP_STRING_BOOLEAN = new TypeReference<Map<String, Boolean>>() {
	};

	public static final TypeReference<Map<String, Integer>> TYPE_MAP_STRING_INTEGER = new TypeReference<Map<String, Integer>>() {
	};

	public static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// readers map only the fields they know, e.g. a message's "tag" or a partial response:
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Objects with no serializable properties are written as {} instead of failing.
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// untyped values (e.g. a proxied reply read into a map) keep every digit of an amount:
		mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
		return mapper;
	}

	public static String writeJson(Object obj) {
		try {
			return OBJECT_MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeJson(OutputStream output, Object obj) throws IOException {
		OBJECT_MAPPER.writeValue(output, obj);
	}

	public static byte[] writeJsonAsBytes(Object obj) {
		try {
			return OBJECT_MAPPER.writeValueAsBytes(obj);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * readValue on a String declares only JsonProcessingException; the byte[] and Reader overloads
	 * below catch the wider IOException.
	 */
	public static <T> T readJson(String str, Class<T> clazz) {
		try {
			return OBJECT_MAPPER.readValue(str, clazz);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T readJson(String str, TypeReference<T> ref) {
		try {
			return OBJECT_MAPPER.readValue(str, ref);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T readJson(byte[] data, Class<T> clazz) {
		try {
			return OBJECT_MAPPER.readValue(data, clazz);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T readJson(Reader reader, Class<T> clazz) {
		try {
			return OBJECT_MAPPER.readValue(reader, clazz);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T readJson(Reader reader, TypeReference<T> ref) {
		try {
			return OBJECT_MAPPER.readValue(reader, ref);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The values are JSON already and are written as they are: {"a":"[1,2]"} gives {"a":[1,2]}.
	 */
	public static String buildJsonFromMap(Map<String, String> map) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append('{');
		// Pairs come out in the map's own iteration order, and an empty map gives "{}".
		map.forEach((key, value) -> {
			// Before the first pair only the opening brace has been written, so a comma goes
			// before the second and later pairs only.
			if (sb.length() > 1) {
				sb.append(',');
			}
			// Keys are escaped as JSON strings, but the value is appended raw and must be valid
			// JSON; a null value appends the text null.
			sb.append('"').append(JsonStringEncoder.getInstance().quoteAsString(key)).append("\":").append(value);
		});
		return sb.append('}').toString();
	}
}
