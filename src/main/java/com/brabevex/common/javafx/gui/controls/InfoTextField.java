/*
 * Wraps a single-line TextField and passes through its text property and prompt text;
 * setTextFormatter installs a formatter on the wrapped field, for example
 * ControlHelpers.longFormatter to allow only digits.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class InfoTextField extends InfoFieldBase<TextField> {

    public InfoTextField() {
        super(new TextField());
    }

    public StringProperty textProperty() {
        return field.textProperty();
    }

    public String getPromptText() {
        return field.getPromptText();
    }

    public void setPromptText(String text) {
        field.setPromptText(text);
    }

    public void setTextFormatter(TextFormatter<?> formatter) {
        field.setTextFormatter(formatter);
    }
}
