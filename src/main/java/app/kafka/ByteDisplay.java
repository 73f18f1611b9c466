/*
 * Renders byte arrays as display strings: valid UTF-8 without NUL or non-whitespace control
 * characters becomes text, 8, 4 and 2 byte arrays become big-endian long, int and short numbers,
 * and the rest becomes uppercase hex.
 */
package app.kafka;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

public final class ByteDisplay {
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    private static final CharsetDecoder UTF8_DECODER = StandardCharsets.UTF_8.newDecoder();
    /**
     * Arrays longer than this skip decoding and count as text.
     */
    private static final int MAX_DETERMINE_PRINTABLE = 10000;

    private static boolean isPrintableUtf8(byte[] bytes) {
        if (bytes.length > MAX_DETERMINE_PRINTABLE) {
            return true;
        } else {
            try {
                // A new decoder reports malformed input by throwing, so invalid UTF-8 yields
                // false.
                return UTF8_DECODER.decode(ByteBuffer.wrap(bytes)).chars().allMatch(ByteDisplay::isPrintableCodePoint);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean isPrintableCodePoint(int codePoint) {
        // Zero fails; other values pass unless they are non-whitespace ISO controls, so tab and
        // newline pass.
        return codePoint != 0 && (Character.isAlphabetic(codePoint) || Character.isDigit(codePoint) || Character.isWhitespace(codePoint) || Character.isEmoji(codePoint) || !Character.isISOControl(codePoint));
    }

    public static String toDisplayString(byte[] bytes) {
        String value = null;
        if (bytes != null) {
            try {
                if (isPrintableUtf8(bytes)) {
                    value = new String(bytes);
                } else if (bytes.length == 8) {
                    value = String.valueOf(bytes == null ? null : ByteBuffer.wrap(bytes).getLong());
                } else if (bytes.length == 4) {
                    // Example: {0,0,1,0} fails the text check on its zero bytes and reads as the
                    // int 256.
                    value = String.valueOf(bytes == null ? null : ByteBuffer.wrap(bytes).getInt());
                } else if (bytes.length == 2) {
                    value = String.valueOf(bytes == null ? null : ByteBuffer.wrap(bytes).getShort());
                } else {
                    value = toHex(bytes);
                }
            } catch (Exception e) {
                value = toHex(bytes);
            }
        }

        return value;
    }

    private static String toHex(byte[] bytes) {
        byte[] hexBytes = new byte[bytes.length << 1];

        for(int i = 0; i < bytes.length; ++i) {
            int vi = bytes[i] & 255;
            // Byte i fills slots 2i and 2i+1 with its high and low nibble, so -1 gives FF.
            hexBytes[i << 1] = HEX_DIGITS[vi >>> 4];
            hexBytes[(i << 1) + 1] = HEX_DIGITS[vi & 15];
        }

        return new String(hexBytes, StandardCharsets.UTF_8);
    }
}
