/*
 * Copies observable lists into lists that change only on the FX thread.
 */
package com.brabevex.common.javafx.gui.util;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class FxListUtils {

    private FxListUtils() {
    }

    /**
     * A list that follows the source and changes only on the FX thread, so views can be bound to
     * it whatever thread changes the source.
     */
    public static <T> ObservableList<T> toFxList(ObservableList<? extends T> source) {
        // Starts with the source's current contents.
        ObservableList<T> target = FXCollections.observableArrayList(source);
        source.addListener((InvalidationListener) _ -> {
            // The snapshot is taken at change time; queued runLater calls run in order, so the
            // copy from the last change wins.
            List<T> copy = new ArrayList<>(source);
            FxThreadUtil.runLater(() -> target.setAll(copy));
        });
        return target;
    }
}
