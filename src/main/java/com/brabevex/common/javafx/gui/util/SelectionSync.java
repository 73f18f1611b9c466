/*
 * Links a view's selection list to a model's selection value in both directions.
 */
package com.brabevex.common.javafx.gui.util;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public final class SelectionSync {

    private SelectionSync() {
    }

    /**
     * Keeps a view's selection and a model's selection in step: a change on one side is handed to
     * the other side's consumer, without echoing back. The view starts with the model's value.
     */
    public static <I, M> void syncSelection(ObservableList<I> viewSelection, ObservableValue<M> modelSelection,
                                            Consumer<M> toView, Consumer<List<I>> toModel) {
        // A shared flag that stops the echo: while one side is being updated, the changes this
        // causes on the other side are not passed back.
        boolean[] syncing = {false};
        viewSelection.addListener((ListChangeListener<I>) _ -> pass(syncing, toModel, viewSelection));
        modelSelection.addListener((_, _, value) -> pass(syncing, toView, value));
        // A null model value leaves the view's selection as it is at the start.
        if (modelSelection.getValue() != null) {
            pass(syncing, toView, modelSelection.getValue());
        }
    }

    private static <V> void pass(boolean[] syncing, Consumer<V> target, V value) {
        // A nested call during an update is dropped, not queued.
        if (!syncing[0]) {
            syncing[0] = true;
            try {
                target.accept(value);
            } finally {
                syncing[0] = false;
            }
        }
    }
}
