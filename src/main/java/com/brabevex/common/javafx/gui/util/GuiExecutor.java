/*
 * Runs BackgroundTasks for the GUI. submit turns each task into a fresh JavaFX Task, registers it
 * with the tracker on the FX thread and hands it to a cached thread pool. schedule delays that
 * submit on a single timer thread, and stop shuts both down.
 */
package com.brabevex.common.javafx.gui.util;

import com.brabevex.common.javafx.gui.TaskTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * The application's {@link RefreshScheduler}: runs tasks on daemon threads and adds every run to the
 * task tracker, which feeds the toolbar's task meter.
 */
public class GuiExecutor implements RefreshScheduler {

    private final TaskTracker tracker;
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(this::newThread);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(this::newThread);

    public GuiExecutor(TaskTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public <T> Task<T> submit(BackgroundTask<T> task) {
        Task<T> run = task.newTask();
        // The tracker's lists are watched by views, so they change on the FX thread only.
        if (Platform.isFxApplicationThread()) {
            tracker.addTask(task, run);
        } else {
            // Calls from the timer thread land here, since schedule submits off the FX thread.
            Platform.runLater(() -> tracker.addTask(task, run));
        }
        executor.execute(run);
        return run;
    }

    @Override
    public Future<?> schedule(BackgroundTask<?> task, long delay, TimeUnit unit) {
        // Cancelling the returned future before the delay ends keeps the task from ever being
        // submitted.
        return timer.schedule(() -> submit(task), delay, unit);
    }

    @Override
    public void stop() {
        timer.shutdownNow();
        executor.shutdownNow();
    }

    private Thread newThread(Runnable r) {
        // Both pools share the counter, so names run GuiExecutor-1, GuiExecutor-2 and so on across
        // them.
        Thread thread = new Thread(r, "GuiExecutor-" + threadCount.incrementAndGet());
        // Daemon threads do not keep the JVM alive after the application exits.
        thread.setDaemon(true);
        return thread;
    }
}
