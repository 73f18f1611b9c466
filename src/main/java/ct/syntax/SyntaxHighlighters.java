/*
 * Highlights text for RichTextFX code areas by merging each constant's pairs of style and regex
 * into one alternation of named groups. highlight scans with that pattern and emits a span for
 * each match, styled after the group that matched, with unstyled spans filling the gaps.
 */
package ct.syntax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Regex highlighters for code areas. Each constant is given pairs of (style class, regex); the
 * first group that matches styles the text, with the CSS classes of the application stylesheet.
 */
public enum SyntaxHighlighters {
    /**
     * An earlier branch of the alternation wins at a given position, so key is listed before
     * string: a quoted text followed by a colon is a key, any other quoted text a string.
     */
    JSON("key", "\"(?:[^\"\\\\]|\\\\.)*\"(?=\\s*:)",
            "string", "\"(?:[^\"\\\\]|\\\\.)*\"",
            "number", "-?\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b",
            "keyword", "\\b(?:true|false|null)\\b",
            "brace", "[{}\\[\\]]"),
    /**
     * Comment comes first, so tags inside a comment are styled as part of it.
     */
    XML("comment", "<!--[\\s\\S]*?-->",
            "tag", "</?[\\w:.-]+|/?>|<\\?[\\w:.-]*|\\?>",
            "attribute", "[\\w:.-]+(?=\\s*=\\s*[\"'])",
            "string", "\"[^\"]*\"|'[^']*'"),
    PROTOBUF("comment", "//[^\\n]*|/\\*[\\s\\S]*?\\*/",
            "string", "\"(?:[^\"\\\\]|\\\\.)*\"",
            "keyword", "\\b(?:syntax|package|import|option|message|enum|service|rpc|returns|stream|repeated|"
                    + "optional|required|oneof|map|reserved|extend|extensions|to|max|public|weak)\\b",
            "number", "\\b\\d+\\b",
            "brace", "[{}\\[\\]()<>]");

    private final List<String> styles = new ArrayList<>();
    private final Pattern pattern;

    SyntaxHighlighters(String... styleAndRegex) {
        StringBuilder regex = new StringBuilder();
        // Pairs are read two at a time, so an odd count fails with an index error; each style name
        // also serves as a group name and has to be a valid one.
        for (int i = 0; i < styleAndRegex.length; i += 2) {
            styles.add(styleAndRegex[i]);
            // For JSON this builds (?<key>...)|(?<string>...)|..., with one named group per style.
            regex.append(i == 0 ? "" : "|").append("(?<").append(styleAndRegex[i]).append('>')
                    .append(styleAndRegex[i + 1]).append(')');
        }
        pattern = Pattern.compile(regex.toString());
    }

    public StyleSpans<Collection<String>> highlight(String text) {
        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        Matcher matcher = pattern.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // Exactly one named group is non-null per match; styles are checked in declaration
            // order.
            String style = styles.stream().filter(s -> matcher.group(s) != null).findFirst().orElseThrow();
            // The gap since the previous match, possibly of length zero, gets no style.
            spans.add(List.of(), matcher.start() - last);
            spans.add(List.of(style), matcher.end() - matcher.start());
            last = matcher.end();
        }
        // Covers the trailing unstyled text; for text with no match this is the only span and
        // covers all of it.
        spans.add(List.of(), text.length() - last);
        return spans.create();
    }
}
