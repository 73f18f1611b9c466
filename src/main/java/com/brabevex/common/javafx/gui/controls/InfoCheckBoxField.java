/*
 * InfoFieldBase around a CheckBox that may have a label. It returns the box's own selected
 * property for binding.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.NamedArg;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;

public class InfoCheckBoxField extends InfoFieldBase<CheckBox> {

    public InfoCheckBoxField() {
        super(new CheckBox());
    }

    public InfoCheckBoxField(@NamedArg("text") String text) {
        super(new CheckBox(text));
    }

    public BooleanProperty selectedProperty() {
        return field.selectedProperty();
    }
}
