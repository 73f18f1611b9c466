/*
 * The base search field gets a consumer that does nothing; filtering is done by this class's own
 * listener on the field text, which sets the FilteredList predicate on every change.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.controls.table.FilterFactory;

import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

import lombok.Getter;

/**
 * A search field that filters a list. Without a filter, a row matches when its text contains the
 * typed text, ignoring case.
 */
public class FilterSearchHbox<T> extends SimpleSearchHbox {

    @Getter
    private final FilteredList<T> filteredList;

    public FilterSearchHbox(String prompt, ObservableList<T> items, FilterFactory<T> filter, Function<T, String> text) {
        super(t -> {
        });
        getTextField().setPromptText(prompt);
        filteredList = new FilteredList<>(items);
        // text is only used when no filter is given, and a null result from it becomes "null".
        // Example: text "Orders" and typed "ORD" match.
        FilterFactory<T> matcher = filter != null ? filter
                : (item, typed) -> String.valueOf(text.apply(item)).toLowerCase().contains(typed.toLowerCase());
        // Empty or null text sets a null predicate, which shows every item; all items also show
        // until the first change.
        getTextField().textProperty().addListener((o, old, typed) ->
                filteredList.setPredicate(typed == null || typed.isEmpty() ? null : item -> matcher.test(item, typed)));
    }
}
