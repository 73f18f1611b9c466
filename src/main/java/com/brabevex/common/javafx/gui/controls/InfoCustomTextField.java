/*
 * InfoFieldBase around a ControlsFX CustomTextField that forwards text and prompt text to it. The
 * inner field's own property is returned, so binding here binds that field.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.property.StringProperty;

import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

public class InfoCustomTextField extends InfoFieldBase<CustomTextField> {

    public InfoCustomTextField() {
        this(false);
    }

    /** A clearable field has a clear button on its right. */
    public InfoCustomTextField(boolean clearable) {
        // The factory's declared return type is TextField, so the cast is needed to match the
        // generic parameter.
        super(clearable ? (CustomTextField) TextFields.createClearableTextField() : new CustomTextField());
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

    public String getPromptText() {
        return field.getPromptText();
    }

    public void setPromptText(String text) {
        field.setPromptText(text);
    }
}
