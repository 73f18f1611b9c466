/*
 * Wraps a Label and passes its text through, so the text can be set from markup through the text
 * argument or bound through textProperty.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.NamedArg;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;

public class InfoLabel extends InfoFieldBase<Label> {

    public InfoLabel() {
        super(new Label());
    }

    public InfoLabel(@NamedArg("text") String text) {
        this();
        setText(text);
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
