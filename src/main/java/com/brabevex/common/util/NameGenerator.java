/*
 * Builds names by appending a local timestamp to a prefix.
 */
package com.brabevex.common.util;

import java.time.LocalDateTime;

public final class NameGenerator {

	private NameGenerator() {
	}

	/** A name made unique by the current date and time, e.g. generate("my_template", "") = "my_template_20250131_235959". */
	public static String generate(String prefix, String suffix) {
		// Second resolution: two calls in the same second give the same name.
		return prefix + "_" + DurationFormatter.FILE_TIMESTAMP.format(LocalDateTime.now()) + suffix;
	}
}
