/*
 * Picks a viewer kind for raw bytes. Binary is checked first, then JSON by a trial parse, then XML
 * by its outer angle brackets; anything else is plain text.
 */
package com.brabevex.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;

public final class DisplayTypes {

	public enum DisplayType {
		STRING, JSON, XML, BINARY
	}

	private DisplayTypes() {
	}

	/** True when the bytes are not readable UTF-8 text (control characters other than tab/CR/LF, or bad sequences). */
	public static boolean isBinary(byte[] bytes) {
		// Malformed UTF-8 decodes to U+FFFD, so a real U+FFFD in the text also counts as binary;
		// empty input is not binary.
		return new String(bytes, StandardCharsets.UTF_8).chars().anyMatch(c -> c == '\uFFFD'
				|| (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r'));
	}

	/** The view that suits the content best. */
	public static DisplayType of(byte[] bytes) {
		if (isBinary(bytes)) {
			return DisplayType.BINARY;
		}
		String text = new String(bytes, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{") || text.startsWith("[")) {
			try {
				JsonSerializer.getInstance().fromJson(text, Object.class);
				return DisplayType.JSON;
			} catch (JsonProcessingException e) {
				return DisplayType.STRING;
			}
		}
		// Only the first and last characters are checked; there is no parse.
		return text.startsWith("<") && text.endsWith(">") ? DisplayType.XML : DisplayType.STRING;
	}
}
