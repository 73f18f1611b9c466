/*
 * Wraps work for a background thread together with handlers for its start, result, failure and
 * end. Handlers are set first through the fluent methods. Each newTask then makes a fresh JavaFX
 * Task, records it as the current run, resets the cancelled flag, binds running to it and wires up
 * the handlers; a RefreshScheduler then executes it. Messages and progress given to this object
 * are forwarded to whichever run is current.
 */
package com.brabevex.common.javafx.gui.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Work for a background thread: {@link #call()} runs off the FX thread, the handlers run on the FX
 * thread. Each run goes through a fresh JavaFX {@link Task} from {@link #newTask()}, which a
 * {@link RefreshScheduler} executes and reports to its task tracker.
 */
@Slf4j
public abstract class BackgroundTask<T> {

    @Getter @Setter
    private Runnable beforeTask;
    @Getter @Setter
    private Consumer<T> onSuccess;
    @Getter @Setter
    private Consumer<Exception> onFailure;
    @Getter @Setter
    private Runnable completionHandler;
    /** A silent task does not count as busy work, which holds up quitting. */
    @Getter @Setter
    private boolean silent;
    /** The task's title in the task list; the class name when unset. */
    @Setter
    private String title;

    private final StringProperty message = new SimpleStringProperty(this, "message", "");
    private final BooleanProperty cancelled = new SimpleBooleanProperty(this, "cancelled");
    private final ReadOnlyBooleanWrapper running = new ReadOnlyBooleanWrapper(this, "running");
    /**
     * Volatile because the FX thread, the scheduler's threads and the running work all read or
     * replace it.
     */
    private volatile Run task;

    protected BackgroundTask() {
        // A message set before any run exists is only stored; the Run constructor copies it when a
        // run is created.
        message.addListener((_, _, text) -> {
            Run run = task;
            if (run != null) {
                // Task.updateMessage may be called from any thread; JavaFX passes the text on to
                // the FX thread.
                run.message(text);
            }
        });
    }

    protected abstract T call() throws Exception;

    /**
     * Wraps a Callable so that plain lambdas can be used without a subclass.
     */
    public static <T> BackgroundTask<T> create(Callable<T> work) {
        return new BackgroundTask<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };
    }

    public static <T> BackgroundTask<T> of(Callable<T> work) {
        return create(work);
    }

    public BackgroundTask<T> onStart(Runnable handler) {
        beforeTask = handler;
        return this;
    }

    public BackgroundTask<T> onSuccess(Consumer<T> handler) {
        onSuccess = handler;
        return this;
    }

    public BackgroundTask<T> onFailure(Consumer<Exception> handler) {
        onFailure = handler;
        return this;
    }

    public BackgroundTask<T> onError(Consumer<Exception> handler) {
        return onFailure(handler);
    }

    /** Runs after success, failure or cancel. */
    public BackgroundTask<T> onFinally(Runnable handler) {
        completionHandler = handler;
        return this;
    }

    public Future<?> schedule(RefreshScheduler scheduler, long delay, TimeUnit unit) {
        return scheduler.schedule(this, delay, unit);
    }

    /** A fresh JavaFX task for one run of this work; it calls the handlers on the FX thread. */
    public final Task<T> newTask() {
        Run run = new Run();
        task = run;
        cancelled.set(false);
        // Rebinding replaces the previous run's binding, so running follows the latest run.
        running.bind(run.runningProperty());
        // Fires when the run starts, and calls beforeTask on the FX thread.
        run.setOnRunning(_ -> {
            if (beforeTask != null) {
                beforeTask.run();
            }
        });
        run.setOnSucceeded(_ -> {
            if (onSuccess != null) {
                onSuccess.accept(run.getValue());
            }
            // The completion handler runs after the success or failure handler, never before it.
            finish();
        });
        run.setOnFailed(_ -> {
            if (onFailure != null) {
                Throwable failure = run.getException();
                // Errors and other throwables that are not Exceptions are wrapped in
                // ExecutionException, so the handler always receives an Exception.
                onFailure.accept(failure instanceof Exception e ? e : new ExecutionException(failure));
            } else {
                // Without a failure handler, the failure is only logged, together with the run's
                // title.
                log.error("Background task '{}' failed", run.getTitle(), run.getException());
            }
            finish();
        });
        // Cancellation calls only the completion handler.
        run.setOnCancelled(_ -> finish());
        return run;
    }

    private void finish() {
        if (completionHandler != null) {
            completionHandler.run();
        }
    }

    public final boolean isDone() {
        Run run = task;
        // False until newTask has made a first run.
        return run != null && run.isDone();
    }

    public final boolean cancel() {
        // The flag is set even when no run exists yet; cancel then returns false.
        cancelled.set(true);
        Run run = task;
        return run != null && run.cancel();
    }

    public final BooleanProperty cancelledProperty() {
        return cancelled;
    }

    public final ReadOnlyBooleanProperty runningProperty() {
        return running.getReadOnlyProperty();
    }

    /** The running task's message; may be set from the background thread. */
    public final StringProperty messageProperty() {
        return message;
    }

    public final void updateMessage(String text) {
        message.set(text);
    }

    protected final void updateProgress(long done, long max) {
        Run run = task;
        if (run != null) {
            // For example, updateProgress(3, 10) reports 30 percent on the run; before any run
            // exists it does nothing.
            run.progress(done, max);
        }
    }

    private final class Run extends Task<T> {
        Run() {
            String name = BackgroundTask.this.getClass().getSimpleName();
            // A title set through setTitle wins; otherwise the class's simple name is used.
            updateTitle(title != null ? title : name);
            // Carries over a message that was set before this run was made.
            updateMessage(message.get());
        }

        @Override
        protected T call() throws Exception {
            return BackgroundTask.this.call();
        }

        /**
         * These two give the outer class access to the Task's protected update methods.
         */
        void message(String text) {
            updateMessage(text);
        }

        void progress(long done, long max) {
            updateProgress(done, max);
        }
    }
}
