/*
 * Returns any non-null string unchanged, an empty one included; only null becomes "null".
 */
package ct.util;

/**
 * Text of a record's key, value or header as shown to the user: a null stays visible as "null".
 */
public final class DisplayFormat {

    private DisplayFormat() {
    }

    public static String format(String text) {
        return text == null ? "null" : text;
    }
}
