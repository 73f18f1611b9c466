package com.brabevex.common.javafx.gui.controls.table;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ListProperty;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;

import lombok.Builder;

/**
 * What a KeyValueTableView shows and does. Optional parts may be null (refreshEnabled: false).
 *
 * @param onItemsChanged fills the given rows; called on every refresh
 * @param filter         matches rows against the filter text; null matches the key and value text
 */
@Builder
public record KeyValueTableConfig<T>(
        TableColumn<T, String> keyColumn,
        TableColumn<T, String> valueColumn,
        Function<T, String> keyFunction,
        Function<T, String> valueFunction,
        String searchPrompt,
        Node placeholder,
        TableSettings tableOptions,
        Consumer<T> editAction,
        Consumer<ListProperty<T>> onItemsChanged,
        boolean refreshEnabled,
        SettingsFilter<T> filter) {
}
