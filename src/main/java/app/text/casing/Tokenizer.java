/*
 * Splits text on whitespace into Word objects, each paired with a flag array marking which of its
 * characters lie inside curly braces. The first pass computes brace depth over the whole text. The
 * second pass collects non-whitespace runs in the buffer. The shared buffer and tokenStart state
 * makes one instance unsuitable for concurrent calls, and each tokenize call resets it first.
 */
package app.text.casing;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public final class Tokenizer {
	
	private int tokenStart;
	private StringBuilder buffer;
	
	public final List<Word> tokenize(String text) {
		final List<Word> words = new LinkedList<>();
		// Brace characters themselves stay false; nested braces raise the depth, so "{{a}}" marks
		// only 'a'.
		final boolean[] braceZones = new boolean[text.length()];
		
		// mark every character that lies inside curly braces
		final char[] in = text.toCharArray();
		int braceLevel = 0;
		for (int i = 0; i < text.length(); i++) {
			if (in[i] == '{') {
				braceLevel++;
			} else if (in[i] == '}') {
				braceLevel--;
			} else {
				braceZones[i] = braceLevel > 0;
			}
		}
		
		// Clears state left over from an earlier call so tokenStart and the buffer begin empty.
		reset();
		
		int pos = 0;
		for (char ch : text.toCharArray()) {
			if (Character.isWhitespace(ch)) {
				flushWord(braceZones).ifPresent(words::add);
			} else {
				// tokenStart records the text index of the word's first character, which later
				// aligns the word with braceZones.
				if (tokenStart == -1) {
					tokenStart = pos;
				}
				buffer.append(ch);
			}
			pos++;
		}
		// Flushes the final word, since text need not end in whitespace; an empty text yields an
		// empty list.
		flushWord(braceZones).ifPresent(words::add);
		
		return words;
	}
	
	private Optional<Word> flushWord(boolean[] braceZones) {
		if (buffer.length() <= 0) {
			return Optional.empty();
		}
		
		final char[] chars = buffer.toString().toCharArray();
		final boolean[] protectedZones = new boolean[chars.length];
		// A word is one contiguous run, so its zones are
		// braceZones[tokenStart..tokenStart+length); e.g. "a {b c}" gives "{b" at 2 with
		// [false,true] and "c}" at 5 with [true,false].
		System.arraycopy(braceZones, tokenStart, protectedZones, 0, chars.length);
		
		reset();
		
		return Optional.of(new Word(chars, protectedZones));
	}
	
	private void reset() {
		tokenStart = -1;
		buffer = new StringBuilder();
	}
}
