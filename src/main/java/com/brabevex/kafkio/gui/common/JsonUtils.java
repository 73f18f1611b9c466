/*
 * Converts between JSON text and maps with Jackson, and checks JSON syntax for the views.
 * Serialising and pretty-printing catch their errors and fall back to null or to the input text.
 * parseMap lets Jackson's exception propagate. validate turns a parse error into a JsonErrorInfo
 * that carries line, column and message.
 */
package com.brabevex.kafkio.gui.common;

import app.json.error.JsonErrorInfo;
import com.brabevex.common.util.JsonFormatter;
import com.brabevex.common.util.JsonSerializer;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class JsonUtils {

	/**
	 * Including the source in locations lets Jackson's parse error messages show a snippet of the
	 * bad input next to the line and column.
	 */
	private static final JsonFactory JSON_FACTORY = JsonFactory.builder().enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION).build();
	private static final ObjectMapper MAPPER = new ObjectMapper(JSON_FACTORY);

	/**
	 * Returns null if serialisation fails. A formatting failure is handled inside prettyPrint,
	 * which gives back the compact text instead.
	 */
	public static String toPrettyJson(Map<String, Object> object) {

		String unformattedJson;
		try {
			unformattedJson = JsonSerializer.getInstance().toJson(object);
			return prettyPrint(unformattedJson);
		} catch (Exception e) {
			log.error("Could not create JSON from map", e);
			return null;
		}
	}

	public static String prettyPrint(String jsonString) {

		// indent JSON text
		String prettyJson;
		try {
			prettyJson = JsonFormatter.format(jsonString);
			return prettyJson;
		} catch (Exception e) {
			log.warn("Could not pretty-print JSON", e);
			return jsonString;
		}
	}

	public static Map<String, Object> parseMap(String s) throws JsonProcessingException {

		Map<String, Object> result = MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {});
		return result;
	}

	/**
	 * Returns null when the text parses, so callers treat null as success.
	 */
	public static JsonErrorInfo validate(String contentAsJson) {

		try {
			MAPPER.readTree(contentAsJson);
			return null;
		} catch (JsonParseException e) {
			// Extract line and column from the exception
			int line = e.getLocation().getLineNr();
			int column = e.getLocation().getColumnNr();

			// Get the raw error message
			String errorMessage = e.getOriginalMessage();

			// Capture the complete error message (including line and column)
			String completeMessage = e.getMessage();

			// Pass all four values to JsonErrorInfo
			return new JsonErrorInfo(line, column, errorMessage, completeMessage);
		} catch (JsonProcessingException e) {
			// Other processing errors carry no usable location, so 0 stands for both line and
			// column.
			return new JsonErrorInfo(0, 0, "Unexpected error occurred", e.getMessage());
		}
	}

}
