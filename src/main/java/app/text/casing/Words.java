/*
 * Holds the Words of one input string in order, produced by a fresh Tokenizer per instance.
 * Callers change Word objects through the read-only list view and then call toString.
 */
package app.text.casing;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public final class Words {
	private final List<Word> words = new LinkedList<>();
	
	public Words(String input) {
		words.addAll(new Tokenizer().tokenize(input));
	}
	
	public final List<Word> getWords() {
		return Collections.unmodifiableList(words);
	}
	
	@Override
	public final String toString() {
		// Joins with single spaces, so whitespace runs collapse and edges are dropped; e.g. " a  b
		// " becomes "a b".
		return words
			.stream()
			.map(Word::toString)
			.collect(Collectors.joining(" "));
	}
}
