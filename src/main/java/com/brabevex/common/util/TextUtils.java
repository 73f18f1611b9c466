package com.brabevex.common.util;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static string helpers; loading this class also runs the UtilBootstrap constructor once.
 */
public final class TextUtils {

	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * NumberFormat is not thread-safe, so each thread gets its own default-locale instance.
	 */
	private static final ThreadLocal<NumberFormat> numberFormat = ThreadLocal.withInitial(NumberFormat::getInstance);

	/**
	 * Keys are powers of 1000, and floorEntry picks the largest one not above the value. The top
	 * key 1e18 fits in a long; Long.MAX_VALUE gives "9.2Qi".
	 */
	private static final NavigableMap<Long, String> magnitudeSuffixes = new TreeMap<>();
	static {
		magnitudeSuffixes.put(1_000L, "K");
		magnitudeSuffixes.put(1_000_000L, "M");
		magnitudeSuffixes.put(1_000_000_000L, "B");
		magnitudeSuffixes.put(1_000_000_000_000L, "T");
		magnitudeSuffixes.put(1_000_000_000_000_000L, "Q");
		magnitudeSuffixes.put(1_000_000_000_000_000_000L, "Qi");
	}

	/**
	 * CRLF is listed first so "\r\n" counts as one break, not two.
	 */
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");

	static {
		// created only for its constructor's side effects
		new UtilBootstrap();
	}

	public static byte[] toBytes(String s) {
		// Null yields the shared EMPTY_BYTES array, which every caller sees, so it must not be
		// written to.
		return s == null ? EMPTY_BYTES : s.getBytes();
	}

	public static String stripNonAlphanumeric(String input) {
		if (input == null) {
			return null;
		}
		// Only ASCII letters and digits survive: "é 1-a" -> "1a".
		return input.replaceAll("[^a-zA-Z0-9]", "");
	}

	public static String formatNumber(Number number) {
		return numberFormat.get().format(number);
	}

	/**
	 * Formats a number with a magnitude suffix, preserving one decimal place where
	 * sensible. Examples: 999 -> "999", 1000 -> "1K", 1500 -> "1.5K", 1_500_000
	 * -> "1.5M", 2_000_000_002 -> "2B".
	 */
	public static String abbreviateCount(long value) {
		// Long.MIN_VALUE == -Long.MIN_VALUE, so cannot take the abs with "value < 0"
		if (value == Long.MIN_VALUE) {
			return abbreviateCount(Long.MIN_VALUE + 1);
		}
		if (value < 0) {
			return "-" + abbreviateCount(-value);
		}
		if (value < 1000) {
			return Long.toString(value);
		}

		Map.Entry<Long, String> e = magnitudeSuffixes.floorEntry(value);
		Long divideBy = e.getKey();
		String suffix = e.getValue();
		// Keeps tenths of the unit: 1500 / (1000 / 10) = 15, and 15_500 gives 155.
		long truncated = value / (divideBy / 10);
		// A decimal is shown only below 10 units and only when non-zero. So 15 -> "1.5K", 20 ->
		// "2K", and 155 -> "15K", truncated rather than rounded.
		boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
		return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
	}

	/**
	 * Splits a comma-separated string into a list of trimmed tokens, dropping empty
	 * entries. Returns an empty list for null or blank input.
	 */
	public static List<String> splitCsv(String value) {
		if (value == null || value.isBlank()) {
			return List.of();
		}
		// ",a, ,b," -> [a, b]; the returned list is unmodifiable.
		return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	/**
	 * True when {@code value} is a non-blank comma-separated string in which every
	 * entry is a valid http(s) URL with a host. Returns false for null, blank, or
	 * if any entry is not a valid URL.
	 */
	public static boolean isCsvOfUrls(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		for (String part : value.split(",")) {
			if (!isHttpUrl(part.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when {@code value} parses as a URL with an http or https scheme and a
	 * host.
	 */
	public static boolean isHttpUrl(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		try {
			URL url = new URL(value.trim());
			String protocol = url.getProtocol();
			String host = url.getHost();
			return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) && host != null
					&& !host.isBlank();
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Adds only the quotes that are missing: abc" -> "abc", and an already quoted text is returned
	 * as is.
	 */
	public static String quote(String text) {
		final String DQUOTE = "\"";
		if (text == null || text.isEmpty()) {
			return DQUOTE + DQUOTE;
		}
		// A lone quote both starts and ends with a quote, so it is handled here to give three
		// quotes.
		if (text.equals(DQUOTE)) {
			return DQUOTE + DQUOTE + DQUOTE;
		}
		boolean startsWithDQuote = text.startsWith(DQUOTE);
		boolean endsWithDQuote = text.endsWith(DQUOTE);
		if (startsWithDQuote && endsWithDQuote) {
			return text;
		}
		if (startsWithDQuote) {
			return text + DQUOTE;
		}
		if (endsWithDQuote) {
			return DQUOTE + text;
		}
		return DQUOTE + text + DQUOTE;
	}

	public static String escapeChars(String text, String chars) {
		if (text == null) {
			return "";
		}
		int len = text.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// Backslash is always escaped so the result can be unescaped unambiguously. For
			// example, escapeChars("a'b\", "'") gives a\'b\\.
			if ((c == '\\') | ((chars != null) && (chars.indexOf(c) >= 0))) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Truncates text to the specified length, removes all line breaks, and prints
	 * it as a single line <br/>
	 * <br/>
	 * Examples:<br/>
	 * truncateOneLine("aaaXbbb", 3) --) "aaa..."<br/>
	 * truncateOneLine("aaa\r\nbbb", 100) --) "aaabbb"
	 */
	public static String truncateOneLine(String s, int length) {
		if (s == null) {
			return s;
		}
		if (s.length() > length) {
			// The cut happens before line breaks are removed, so CR/LF count toward length and the
			// result can be shorter.
			s = s.substring(0, length) + "...";
		}
		s = removeLineBreaks(s);
		// Tabs and lone CRs are collapsed to single spaces, not removed.
		s = s.replaceAll("\\s+", " ");
		return s;
	}

	/**
	 * Counts the newline characters in the given string, stopping as soon as
	 * {@code limit} of them have been found.
	 *
	 * @param text the text to search in
	 * @param limit the maximum number of newlines to count. <br/>
	 *              If the text contains fewer newlines, the actual
	 *              number of newlines found is returned instead.
	 * @return the number of newline characters counted
	 */
	public static int countNewlinesUntil(String text, int limit) {
		if ((text == null) || text.isEmpty()) {
			return 0;
		}
		int n = 0;
		for (int i=0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				n++;
				// A limit of zero or less never matches, so every '\n' is counted; lone '\r' is
				// never counted.
				if (n == limit) {
					return n;
				}
			}
		}
		return n;
	}

	/**
	 * Removes all line breaks from string.
	 *
	 * @return string with line breaks removed
	 */
	public static String removeLineBreaks(String s) {
		if (s == null) {
			return s;
		}
		// A lone '\r' is kept, unlike in replaceLineBreaks.
		return s.replaceAll("\\r?\\n", "");
	}

	/**
	 * Removes all blank lines from string.
	 *
	 * @return string with blank lines removed
	 */
	public static String removeBlankLines(String s) {
		if (s == null) {
			return s;
		}
		// (?m) makes ^ match at each line start. Because \s also matches newlines, a run of blank
		// lines goes in one match, and a last blank line without '\n' is kept.
		java.util.regex.Pattern emptyLine = java.util.regex.Pattern.compile("(?m)^\\s*\\n");
		java.util.regex.Matcher m = emptyLine.matcher(s);
		return m.replaceAll("");
	}

	/**
	 * Replaces all line breaks with the specified text.
	 *
	 * @param s           text to modify
	 * @param replacement the replacement text
	 * @return a new modified String
	 */
	public static String replaceLineBreaks(String s, String replacement) {
		return NEWLINE_PATTERN.matcher(s).replaceAll(replacement);
	}

	public static String truncate(String s, int length) {
		if (s == null) {
			return "";
		}
		if (s.length() <= length) {
			return s;
		}
		// The result including "..." is exactly length characters: ("abcdefgh", 6) -> "abc...".
		return s.substring(0, length - 3) + "...";
	}

	/**
	 * Checks if a String is {@code null} or empty ("").
	 *
	 * @param text a String
	 * @return true, if {@code null} or empty
	 */
	public static boolean isEmpty(String text) {
		return (text == null) || text.isEmpty();
	}

	/**
	 * Checks if a String is null, empty or whitespace only.
	 *
	 * @param text a String
	 * @return {@code true} if null, empty or blank, otherwise {@code false}
	 */
	public static boolean isBlank(String text) {
		return !isNotBlank(text);
	}

	/**
	 * Checks if a CharSequence is not empty ("") and not null and not whitespace
	 * only.
	 *
	 * @param text a CharSequence
	 * @return {@code true}, if not empty and not null and not whitespace
	 */
	public static boolean isNotBlank(String text) {
		return StringUtils.isNotBlank(text);
	}

	public static Integer parseInteger(String s) {
		if (s == null) {
			return null;
		}
		// Non-numeric or out-of-range text gives null, the same as null input.
		return Ints.tryParse(s);
	}

	public static Long parseLong(String s) {
		if (s == null) {
			return null;
		}
		return Longs.tryParse(s);
	}

	public static String capitalize(String input) {
		// "hELLO" -> "Hello"; a single character is only upper-cased.
		if (input.length() > 1) {
			return input.substring(0, 1).toUpperCase(Locale.ROOT) + input.substring(1).toLowerCase(Locale.ROOT);
		}
		return input.toUpperCase(Locale.ROOT);
	}

	/**
	 * Converts a string to kebab-case
	 *
	 * @param input String to be converted
	 * @return kebab-cased text
	 */
	public static String toKebabCase(String input) {
		if (input == null) {
			return "";
		}
		// Only a lower-to-upper boundary gets a hyphen: "myHTTPServer" -> "my-httpserver".
		return input.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase();
	}

	public static String slugify(String input) {
		if (input == null) {
			return "";
		}
		// Case and punctuation are kept: "  a  b " -> "a-b".
		return input.trim().replaceAll("\\s+", "-");
	}

	/**
	 * Trims leading and trailing whitespace and control characters (including
	 * newlines and tabs) from the input string. If the input is null, returns null.
	 *
	 * @param input the string to trim
	 * @return the trimmed string or null if input is null
	 */
	public static String trimToNull(String input) {
		if (input == null) {
			return null;
		}
		// Blank input gives an empty string, not null.
		return input.trim();
	}

}
