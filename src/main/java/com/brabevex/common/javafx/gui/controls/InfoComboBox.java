/*
 * InfoFieldBase around an empty ComboBox of T.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.scene.control.ComboBox;

public class InfoComboBox<T> extends InfoFieldBase<ComboBox<T>> {

    public InfoComboBox() {
        super(new ComboBox<>());
    }
}
