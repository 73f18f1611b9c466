/*
 * Wraps the FilterSearchHbox and SimpleSearchHbox constructors in overloaded static create
 * methods, and makes a match-case toggle that attach places in a CustomTextField.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.controls.table.FilterFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Filter bars and their case-sensitivity toggle.
 */
public final class FilterSearchHboxFactory {

    private FilterSearchHboxFactory() {
    }

    public static <T> FilterSearchHbox<T> create(String prompt, ObservableList<T> items, Function<T, String> text) {
        // A null filter makes the bar match by a case-insensitive contains on text.
        return create(prompt, items, null, text);
    }

    public static <T> FilterSearchHbox<T> create(String prompt, ObservableList<T> items, FilterFactory<T> filter,
            Function<T, String> text) {
        return new FilterSearchHbox<>(prompt, items, filter, text);
    }

    public static SimpleSearchHbox create(Consumer<String> onTextChanged) {
        return new SimpleSearchHbox(onTextChanged);
    }

    /**
     * A "match case" toggle, to be placed in a search field with attach.
     */
    public static ToggleButton create() {
        // The toggle has no handler of its own; callers read its selected state to decide how to
        // match.
        ToggleButton toggle = new ToggleButton("Aa");
        toggle.setTooltip(new Tooltip(Messages.translate("Match case")));
        // Not focus traversable, so Tab moves between text fields without stopping on it.
        toggle.setFocusTraversable(false);
        return toggle;
    }

    public static void attach(CustomTextField field, ToggleButton toggle) {
        // Replaces any node already on the field's right side.
        field.setRight(toggle);
    }
}
