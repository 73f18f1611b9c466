/*
 * Wraps an empty gemsfx SelectionBox of T items and adds no further setup.
 */
package com.brabevex.common.javafx.gui.controls;

import com.dlsc.gemsfx.SelectionBox;

public class InfoSelectionBox<T> extends InfoFieldBase<SelectionBox<T>> {

    public InfoSelectionBox() {
        super(new SelectionBox<>());
    }
}
