/*
 * Lays out labels in a centered row, five pixels apart.
 */
package com.brabevex.common.javafx.gui.controls.table;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;

/**
 * A row of labels that can be shown and hidden; while hidden it takes no space.
 */
public class OverlayLabels extends HBox {

    public OverlayLabels(Node... labels) {
        super(5, labels);
        setAlignment(Pos.CENTER);
    }

    /**
     * Both flags change together; visible alone would leave an empty gap in the parent's layout.
     */
    public void show() {
        setManaged(true);
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
        setManaged(false);
    }
}
