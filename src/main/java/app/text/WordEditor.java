/*
 * Applies word-level edits to a string at a caret offset: changing the case of the next word, or
 * deleting the word after or before the caret. Each public method uses findWordBoundary to find
 * the other end of the word, rebuilds the text with substrings, and returns an offset together
 * with the new string in a ResultingStringState.
 */
package app.text;

import com.brabevex.common.javafx.model.util.ResultingStringState;

import app.text.casing.Capitalize;
import app.text.casing.LowerCase;
import app.text.casing.UpperCase;

public final class WordEditor {
	private static final class CaseMode {
		public static final int UPPER = 1;
		public static final int LOWER = 2;
		public static final int CAPITALIZED = 3;
	}
	
	/**
	 * OFFSET is the step, +1 or -1, that findWordBoundary adds to the caret for each character.
	 */
	enum Direction {
		NEXT(1), PREVIOUS(-1);
		
		public final int OFFSET;
		
		private Direction(final int OFFSET) {
			this.OFFSET = OFFSET;
		} 
	}

	/**
	 * For "foo  bar" with caret 3, the boundary is 8. The caret then skips the two spaces to 5, so
	 * only "bar" changes, the spaces stay, and 8 is returned. A caret inside a word changes only
	 * the part from the caret on, so "hello" at 2 changes "llo".
	 */
	private static final ResultingStringState transformWord(String text, int caretOffset, int mode) {
		final int endIndex = findWordBoundary(caretOffset, text, Direction.NEXT);
		
		while (caretOffset < endIndex && Character.isWhitespace(text.charAt(caretOffset))) {
			caretOffset++;
		}
		
		// mode comes only from the three public methods, which pass one of the three CaseMode
		// values.
		final String replacement = switch(mode) {
			case CaseMode.UPPER -> new UpperCase().upperCase(text.substring(caretOffset, endIndex));
			case CaseMode.LOWER -> new LowerCase().lowerCase(text.substring(caretOffset, endIndex));
			case CaseMode.CAPITALIZED -> new Capitalize().capitalize(text.substring(caretOffset, endIndex));
			default -> throw new MatchException(null, null); // Should never happen
		};

		var sb = new StringBuilder()
			.append(text.substring(0, caretOffset))
			.append(replacement) 
			.append(text.substring(endIndex));

		 return new ResultingStringState(endIndex, sb.toString());
	}
	
	private static final ResultingStringState deleteWord(int caretOffset, String text, Direction direction) {
		final int endIndex = findWordBoundary(caretOffset, text, direction);
		
		return switch(direction) {
			// NEXT removes the text from the caret to the boundary and keeps the caret. PREVIOUS
			// removes the text from the boundary to the caret and returns the boundary as the new
			// position.
			case NEXT -> new ResultingStringState(caretOffset, text.substring(0, caretOffset) + text.substring(endIndex));
			case PREVIOUS -> new ResultingStringState(endIndex, text.substring(0, endIndex) + text.substring(caretOffset));
			default -> throw new MatchException(null, null); // Should never happen
		};
	}
	
	private static final int findWordBoundary(int caretOffset, String text, final Direction DIRECTION) {
		// PREVIOUS looks at the character before the caret. For "foo bar" at 7 it skips "bar" back
		// to 4; from 4 it skips the space to 3, then "foo" to 0. Both loops stop at 0, so a caret
		// at the start returns 0.
		if (DIRECTION == Direction.PREVIOUS) {
			// Find the start of the previous word
			// First, skip any whitespace
			while (caretOffset > 0 && Character.isWhitespace(text.charAt(caretOffset + DIRECTION.OFFSET))) {
				caretOffset += DIRECTION.OFFSET;
			}
			// Then, skip the word characters
			while (caretOffset > 0 && !Character.isWhitespace(text.charAt(caretOffset + DIRECTION.OFFSET))) {
				caretOffset += DIRECTION.OFFSET;
			}
		} else if (DIRECTION == Direction.NEXT) {
			// Skip any leading whitespace
			while (caretOffset < text.length() && Character.isWhitespace(text.charAt(caretOffset))) {
				caretOffset += DIRECTION.OFFSET;
			}
			// Find the end of the next word
			while (caretOffset < text.length() && !Character.isWhitespace(text.charAt(caretOffset))) {
				caretOffset += DIRECTION.OFFSET;
			}
		}
		
		return caretOffset;
	}

	public static final ResultingStringState capitalizeWord(int caretOffset, String text) {
		return transformWord(text, caretOffset, CaseMode.CAPITALIZED);
	}

	public static final ResultingStringState upperCaseWord(int caretOffset, String text) {
		return transformWord(text, caretOffset, CaseMode.UPPER);
	}

	public static final ResultingStringState lowerCaseWord(int caretOffset, String text) {
		return transformWord(text, caretOffset, CaseMode.LOWER);
	}
	
	public static final ResultingStringState deleteNextWord(int caretOffset, String text) {
		return deleteWord(caretOffset, text, Direction.NEXT);
	}

	public static final ResultingStringState deletePreviousWord(int caretOffset, String text) {
		return deleteWord(caretOffset, text, Direction.PREVIOUS);
	}
}
