/*
 * Value key "capitalize" whose static helper calls capitalize on every tokenized Word, then
 * rejoins them.
 */
package app.text.casing;

import ct.keys.ValueKey;

public final class Capitalize extends ValueKey {
	@Override
	public final String keyValue() {
		return "capitalize";
	}

	public static String capitalize(String input) {
		Words words = new Words(input);
		words.getWords().stream().forEach(word -> word.capitalize());
		return words.toString();
	}
}
