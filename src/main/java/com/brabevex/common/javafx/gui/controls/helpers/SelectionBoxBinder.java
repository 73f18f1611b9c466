/*
 * The constructor installs one extra-buttons provider whose output depends on flags that the
 * with-methods set later, while withEnumValues and select change the box at once. Each method
 * returns the binder so calls chain.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.dlsc.gemsfx.SelectionBox;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;

/**
 * Fluent set-up of a gemsfx SelectionBox: enum items, "select all" / "clear" buttons, a selection.
 */
public class SelectionBoxBinder<T> {

    private final SelectionBox<T> box;
    /**
     * Read each time the box calls the provider, not when the provider is installed, so setting
     * them after of still takes effect.
     */
    private boolean selectAllButton;
    private boolean clearButton;

    private SelectionBoxBinder(SelectionBox<T> box) {
        this.box = box;
        box.setExtraButtonsProvider(model -> {
            List<Button> buttons = new ArrayList<>();
            if (selectAllButton) {
                buttons.add(box.createExtraButton(Messages.translate("Select All"), model::selectAll));
            }
            if (clearButton) {
                buttons.add(box.createExtraButton(Messages.translate("Clear"), model::clearSelection));
            }
            // With neither flag set, the list is empty and no extra buttons appear.
            return buttons;
        });
    }

    public static <T> SelectionBoxBinder<T> of(SelectionBox<T> box) {
        return new SelectionBoxBinder<>(box);
    }

    /** Sets the items to the constants of the enum, without the excluded ones. */
    @SafeVarargs
    public final SelectionBoxBinder<T> withEnumValues(Class<? extends T> enumType, T... excluded) {
        List<T> exclude = List.of(excluded);
        // Same rules as ComboBoxBinder: enumType must be an enum class and no exclusion may be
        // null. Example: constants A, B and C with C excluded give A and B.
        box.getItems().setAll(List.of(enumType.getEnumConstants()).stream().filter(v -> !exclude.contains(v)).toList());
        return this;
    }

    public SelectionBoxBinder<T> withSelectAllButton() {
        selectAllButton = true;
        return this;
    }

    public SelectionBoxBinder<T> withClearButton() {
        clearButton = true;
        return this;
    }

    public SelectionBoxBinder<T> select(T value) {
        box.getSelectionModel().select(value);
        return this;
    }
}
