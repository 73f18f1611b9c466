/*
 * Puts plain text on the system clipboard. Each new instance replaces the static one that copy()
 * forwards to.
 */
package com.brabevex.common.javafx.gui;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Copies text to the system clipboard (call on the FX thread). The static {@link #copy} uses the
 * instance created last.
 */
public class ClipboardService {

    /**
     * Set by the last constructor call. Calling copy() before any instance exists throws
     * NullPointerException.
     */
    private static ClipboardService instance;

    public ClipboardService() {
        instance = this;
    }

    public static boolean copy(String text) {
        return instance.copyToClipboard(text);
    }

    /** True when the clipboard took the text. */
    public boolean copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        return Clipboard.getSystemClipboard().setContent(content);
    }
}
