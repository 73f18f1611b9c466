/*
 * Holds the rows of a key/value table and its copy action. The rows list is handed to the config's
 * onItemsChanged on construction and on every refresh, so that callback owns filling it.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.gui.ClipboardService;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;

import lombok.Getter;

/**
 * Rows of a KeyValueTableView and the actions on them.
 */
public class KeyValueViewModel<T> {

    private final ClipboardService clipboardService;
    private final KeyValueTableConfig<T> config;

    @Getter
    private final ListProperty<T> rows = new SimpleListProperty<>(FXCollections.observableArrayList());

    public KeyValueViewModel(ClipboardService clipboardService, KeyValueTableConfig<T> config) {
        this.clipboardService = clipboardService;
        this.config = config;
        refresh();
    }

    public void refresh() {
        if (config.onItemsChanged() != null) {
            // Without that callback, refresh leaves the rows as they are.
            config.onItemsChanged().accept(rows);
        }
    }

    /**
     * Copies "key=value" of the row.
     */
    public void copy(T item) {
        // A row with key "port" and value "8080" copies "port=8080".
        clipboardService.copyToClipboard(config.keyFunction().apply(item) + "=" + config.valueFunction().apply(item));
    }
}
