/*
 * Wraps an editable whole-number spinner that runs from 0 to Integer.MAX_VALUE and starts at 0.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.scene.control.Spinner;

public class InfoIntegerSpinner extends InfoFieldBase<Spinner<Integer>> {

    public InfoIntegerSpinner() {
        super(new Spinner<>(0, Integer.MAX_VALUE, 0));
        field.setEditable(true);
    }
}
