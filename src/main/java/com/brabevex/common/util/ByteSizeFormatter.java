/*
 * Formats byte counts in 1024-based units.
 */
package com.brabevex.common.util;

public final class ByteSizeFormatter {

	private ByteSizeFormatter() {
	}

	/** A byte count in binary units with the given number of decimals, e.g. format(1536, 2) = "1.50 KB". */
	public static String format(long bytes, int decimals) {
		if (Math.abs(bytes) < 1024) {
			return bytes + " B";
		}
		// The highest set bit divided by ten picks the unit: 1536 has bit 10 highest, so unit 1,
		// which is K.
		int unit = (63 - Long.numberOfLeadingZeros(Math.abs(bytes))) / 10;
		return String.format("%." + decimals + "f %cB", bytes / Math.pow(1024, unit), " KMGTPE".charAt(unit));
	}
}
