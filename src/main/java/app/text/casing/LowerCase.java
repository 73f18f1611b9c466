/*
 * Value key "lower_case"; its helper applies lowerCase to each Word in place and rejoins them.
 */
package app.text.casing;

import ct.keys.ValueKey;

public final class LowerCase extends ValueKey {
	@Override
	public final String keyValue() {
		return "lower_case";
	}

	public static String lowerCase(String input) {
		Words words = new Words(input);
		words.getWords().stream().forEach(word -> word.lowerCase());
		return words.toString();	
	}
}
