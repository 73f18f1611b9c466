/*
 * Formats durations as compact unit text and holds the timestamp pattern used in generated names.
 */
package com.brabevex.common.util;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.StringJoiner;

public final class DurationFormatter {

	/** Date and time for file names, e.g. 20250131_235959. */
	public static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

	private static final String[] UNITS = {"d", "h", "m", "s", "ms"};

	private DurationFormatter() {
	}

	/** Milliseconds as e.g. "1h 2m 3s 40ms"; zero parts are left out. */
	public static String format(long millis) {
		Duration d = Duration.ofMillis(millis);
		// Days are the whole count and the rest are remainders: 3723040 ms gives 0, 1, 2, 3 and
		// 40, and so "1h 2m 3s 40ms".
		long[] parts = {d.toDays(), d.toHoursPart(), d.toMinutesPart(), d.toSecondsPart(), d.toMillisPart()};
		StringJoiner text = new StringJoiner(" ");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0) {
				text.add(parts[i] + UNITS[i]);
			}
		}
		// An empty joiner means every part was zero, as for 0 ms.
		return text.length() == 0 ? "0ms" : text.toString();
	}
}
