/*
 * Pretty-prints JSON text through a JsonFormatTask.
 */
package com.brabevex.common.util;

import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

public final class JsonFormatter {

	/** Indents objects and arrays alike, one element a line. */
	public static final PrettyPrinter PRETTY_PRINTER =
			new DefaultPrettyPrinter().withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);

	private JsonFormatter() {
	}

	/** Indented JSON; blank input comes back unchanged, invalid JSON throws. */
	public static String format(String json) throws Exception {
		// call() is invoked directly, so formatting happens on the calling thread; its result is
		// cast to String.
		return (String) new JsonFormatTask(json).call();
	}
}
