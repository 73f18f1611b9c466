/*
 * Compares an environment variable with an expected value.
 */
package com.brabevex.common.util;

import java.util.Objects;

public final class EnvFlags {

	private EnvFlags() {
	}

	/** True when the environment variable (or {@code defaultValue} if unset) equals {@code expected}, ignoring case. */
	public static boolean matches(String name, String expected, String defaultValue) {
		// defaultValue must not be null when the variable is unset, because requireNonNullElse
		// then throws.
		return Objects.requireNonNullElse(System.getenv(name), defaultValue).equalsIgnoreCase(expected);
	}
}
