/*
 * Delays work on the FX thread with a PauseTransition instead of a timer thread.
 */
package com.brabevex.common.javafx.gui.util;

import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

/**
 * Runs work on the FX thread after a delay.
 */
public final class UiScheduler {

    private UiScheduler() {
    }

    /** Callable from any thread; the delay starts once the FX thread takes the request. */
    public static void schedule(Runnable work, long delay, TimeUnit unit) {
        FxThreadUtil.runLater(() -> {
            // The delay is cut to whole milliseconds: 1500 microseconds becomes 1 ms.
            PauseTransition pause = new PauseTransition(Duration.millis(unit.toMillis(delay)));
            pause.setOnFinished(_ -> work.run());
            pause.play();
        });
    }
}
