/*
 * Fills numbered placeholders in English text with arguments.
 */
package com.brabevex.common.javafx.logic.l10n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User-visible text. The key is the English text itself (there is no bundle); {@code %0..%n} are
 * replaced by the arguments, and a placeholder without an argument stays as written.
 */
public final class Messages {

	private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)");

	private Messages() {
	}

	public static String translate(String key, Object... args) {
		if (args == null || args.length == 0) {
			// With no arguments the key comes back unchanged, placeholders included.
			return key;
		}
		return PLACEHOLDER.matcher(key).replaceAll(m -> {
			int i = Integer.parseInt(m.group(1));
			// translate("%0 of %1", 3) gives "3 of %1"; quoting keeps a "$" or "\" in an argument
			// literal.
			return Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group());
		});
	}

	public static String get(String key, Object... args) {
		return translate(key, args);
	}
}
