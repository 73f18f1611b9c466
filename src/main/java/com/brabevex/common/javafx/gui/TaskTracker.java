/*
 * Interface for the collector of task runs. Callers register each run with addTask, while the task
 * meter and the quit prompt observe the two lists and the anyRunning flag.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.common.javafx.gui.util.BackgroundTask;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

/**
 * Keeps the runs of background tasks for the task meter and the quit prompt. Its lists change on
 * the FX thread only.
 */
public interface TaskTracker {

    ObservableList<Task<?>> getTasks();

    ObservableList<Task<?>> getRunningTasks();

    /** True while a task that is not silent runs. */
    ObservableValue<Boolean> getAnyRunning();

    /** Adds the run {@code run} of {@code task}. */
    void addTask(BackgroundTask<?> task, Task<?> run);
}
