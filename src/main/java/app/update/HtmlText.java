/*
 * Strips double-quoted href anchors but keeps link text: 'see <a href="x">docs</a>' becomes "see
 * docs".
 */
package app.update;

public final class HtmlText {

	// @formatter:off
	public static String stripAnchors(final String in) {
		return in
			.replaceAll("<a href=\"(.*?)\">(.*?)</a>", "$2")
			.replaceAll("<a href=\"(.*?)\">", "")
			.replaceAll("</a>", "")
			.trim();
	}
	// @formatter:on
}
