/*
 * Immutable record of a text and an optional CSS style class, with one factory for unstyled lines
 * (style null) and one taking both.
 */
package com.brabevex.kafkio.gui.health;

/**
 * One line of the health log, with the style class it is shown in (null for none).
 */
public record HealthLogEntry(String text, String style) {

	public static HealthLogEntry of(final String text) {
		return new HealthLogEntry(text, null);
	}

	public static HealthLogEntry of(final String text, final String style) {
		return new HealthLogEntry(text, style);
	}
}
