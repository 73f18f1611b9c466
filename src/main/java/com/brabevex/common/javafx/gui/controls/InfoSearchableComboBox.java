/*
 * Wraps a ControlsFX SearchableComboBox that holds items of type T, and passes its prompt text
 * through to the wrapped box.
 */
package com.brabevex.common.javafx.gui.controls;

import org.controlsfx.control.SearchableComboBox;

public class InfoSearchableComboBox<T> extends InfoFieldBase<SearchableComboBox<T>> {

    public InfoSearchableComboBox() {
        super(new SearchableComboBox<>());
    }

    public String getPromptText() {
        return field.getPromptText();
    }

    public void setPromptText(String text) {
        field.setPromptText(text);
    }
}
