/*
 * Wraps a multi-line TextArea and passes its text through; textProperty returns the area's own
 * property, so callers can bind to it.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextArea;

public class InfoTextArea extends InfoFieldBase<TextArea> {

    public InfoTextArea() {
        super(new TextArea());
    }

    public StringProperty textProperty() {
        return field.textProperty();
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }
}
