package com.brabevex.common.javafx.gui.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

/**
 * Runs background tasks off the FX thread and reports them to the task list.
 */
public interface RefreshScheduler {

    /** Starts one run of the task now; the returned JavaFX task follows that run. */
    <T> Task<T> submit(BackgroundTask<T> task);

    /** Starts one run of the task after the delay, unless the returned future is cancelled first. */
    Future<?> schedule(BackgroundTask<?> task, long delay, TimeUnit unit);

    /** Stops taking tasks; running ones are interrupted. */
    void stop();
}
