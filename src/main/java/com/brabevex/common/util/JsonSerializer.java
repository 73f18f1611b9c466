/*
 * Converts values to and from JSON text through one shared ObjectMapper, reached through the
 * singleton instance or the static writer().
 */
package com.brabevex.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public final class JsonSerializer {

	/**
	 * One mapper serves every call, so writer() and toJson() share its settings.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonSerializer INSTANCE = new JsonSerializer();

	private JsonSerializer() {
	}

	public static JsonSerializer getInstance() {
		return INSTANCE;
	}

	public static ObjectWriter writer() {
		return MAPPER.writer();
	}

	public String toJson(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsString(value);
	}

	public <T> T fromJson(String json, Class<T> type) throws JsonProcessingException {
		// Throws JsonProcessingException for malformed text, which DisplayTypes relies on to tell
		// JSON from plain text.
		return MAPPER.readValue(json, type);
	}
}
