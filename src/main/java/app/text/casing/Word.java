/*
 * Changes the case of a word's characters in place and skips each index whose protectedZones flag
 * is set. toString gives the characters as they are now.
 */
package app.text.casing;

/**
 * One word of a text, changed in place; characters inside curly braces are protected and keep their
 * case.
 */
public final class Word {
	private final char[] chars;
	/**
	 * Must be at least as long as chars, or setCase throws ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] protectedZones;
	
	public Word(char[] chars, boolean[] protectedZones) {
		// The arrays are kept as given, not copied, so case changes also show in the caller's
		// array.
		this.chars = chars;
		this.protectedZones = protectedZones;
	}
	
	public final void upperCase() {
		for (int i = 0; i < chars.length; i++) {
			setCase(i, true);
		}
	}
	
	public final void lowerCase() {
		for (int i = 0; i < chars.length; i++) {
			setCase(i, false);
		}
	}
	
	/** The first character upper case, the others lower case. */
	public final void capitalize() {
		for (int i = 0; i < chars.length; i++) {
			setCase(i, i == 0);
		}
	}
	
	/**
	 * For a protected index, the character is left exactly as it was.
	 */
	private void setCase(int index, boolean upper) {
		if (!protectedZones[index]) {
			chars[index] = upper ? Character.toUpperCase(chars[index]) : Character.toLowerCase(chars[index]);
		}
	}
	
	@Override
	public final String toString() {
		return new String(chars);
	}
}
