/*
 * Value key "upper_case" plus a helper that upper-cases each Word in place and rejoins the words.
 */
package app.text.casing;

import ct.keys.ValueKey;

public final class UpperCase extends ValueKey {
	@Override
	public final String keyValue() {
		return "upper_case";
	}

	public static String upperCase(String input) {
		Words words = new Words(input);
		words.getWords().stream().forEach(word -> word.upperCase());
		return words.toString();
	}
}
