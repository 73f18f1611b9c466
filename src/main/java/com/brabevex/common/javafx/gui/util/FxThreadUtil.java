/*
 * Sends work to the JavaFX application thread through Platform.runLater, which runs queued work in
 * the order it was submitted.
 */
package com.brabevex.common.javafx.gui.util;

import javafx.application.Platform;

/**
 * Puts work on the JavaFX application thread.
 */
public final class FxThreadUtil {

    private FxThreadUtil() {
    }

    /** Runs the work later on the FX thread; callable from any thread. */
    public static void runLater(Runnable work) {
        Platform.runLater(work);
    }
}
