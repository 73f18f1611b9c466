/*
 * Pretty-prints a JSON string on a Callable, presumably so callers can run it off the calling
 * thread. It parses the text, with line breaks removed, into a generic object tree and writes it
 * back with the shared pretty printer and indentation. Blank input comes back unchanged.
 */
package com.brabevex.common.util;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Strings;

import java.util.concurrent.Callable;

final class JsonFormatTask implements Callable {

	final String input;

	JsonFormatTask(String input) {
		this.input = input;
		
	}

	@Override
	public final Object call() throws Exception {
		String s;
		if (!Strings.isNullOrEmpty((s = TextUtils.removeLineBreaks(input)).trim())) {
			final var json = JsonSerializer.getInstance().fromJson(s, Object.class);
			JsonSerializer.getInstance();
			return JsonSerializer.writer().with(JsonFormatter.PRETTY_PRINTER).with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(json);
		}
		// Input that is empty or whitespace after line-break removal is returned as given, not as
		// an empty string.
		return input;
	}

}
