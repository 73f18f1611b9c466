/*
 * Formats JavaFX colours as CSS hex text.
 */
package com.brabevex.common.javafx.gui.util;

import javafx.scene.paint.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour as "#rrggbb"; opacity is dropped. */
    public static String toHex(Color color) {
        // Each channel runs from 0 to 1 and is scaled and rounded: 0.5 gives 128, written as 80.
        return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255),
                Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
    }
}
