/*
 * Interface for running a background task under a progress mask. An implementation writes only the
 * four-argument runTask and initialize, which is called once after the main window exists. Every
 * other method is a default that forwards to that runTask.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.common.javafx.gui.util.BackgroundTask;

import javafx.scene.Node;

/**
 * Runs a background task while a mask with a text and the task's progress covers a node, so the
 * node can't be used meanwhile. Without a node the mask covers the window used last. The flag
 * makes the task silent: it does not count as busy work. The other names are the same call.
 */
public interface MaskerService {

    /**
     * The one run method an implementation provides; node may be null, in which case the last used
     * window is masked.
     */
    void runTask(Node node, String text, BackgroundTask<?> task, boolean silent);

    /** Prepares the default mask area; called once the main window is built. */
    void initialize();

    /**
     * The defaults fill in what their signature leaves out: a missing node is passed as null and a
     * missing flag as false.
     */
    default void runTask(Node node, String text, BackgroundTask<?> task) {
        runTask(node, text, task, false);
    }

    /**
     * The form to use for a task that has no node but must stay silent.
     */
    default void runTask(String text, BackgroundTask<?> task, boolean silent) {
        runTask(null, text, task, silent);
    }

    default void runTask(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }

    default void runWithMask(Node node, String text, BackgroundTask<?> task, boolean silent) {
        runTask(node, text, task, silent);
    }

    default void runWithMask(String text, BackgroundTask<?> task, boolean silent) {
        runTask(null, text, task, silent);
    }

    default void runWithMask(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }

    default void runMasked(Node node, String text, BackgroundTask<?> task, boolean silent) {
        runTask(node, text, task, silent);
    }

    default void runMasked(Node node, String text, BackgroundTask<?> task) {
        runTask(node, text, task, false);
    }

    default void runMasked(String text, BackgroundTask<?> task, boolean silent) {
        runTask(null, text, task, silent);
    }

    default void runMasked(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }

    default void withProgress(Node node, String text, BackgroundTask<?> task, boolean silent) {
        runTask(node, text, task, silent);
    }

    default void withProgress(String text, BackgroundTask<?> task, boolean silent) {
        runTask(null, text, task, silent);
    }

    default void withProgress(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }

    default void mask(Node node, String text, BackgroundTask<?> task, boolean silent) {
        runTask(node, text, task, silent);
    }

    default void mask(Node node, String text, BackgroundTask<?> task) {
        runTask(node, text, task, false);
    }

    default void mask(String text, BackgroundTask<?> task, boolean silent) {
        runTask(null, text, task, silent);
    }

    default void mask(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }

    /**
     * Same as runTask(text, task): no node, and the task is not silent.
     */
    default void run(String text, BackgroundTask<?> task) {
        runTask(null, text, task, false);
    }
}
