/*
 * Uses the table-overlay-label style class shared with the row count of OverlayTableView; only a
 * click on the inner field hides the label.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.gui.controls.InfoLabel;

/**
 * An info label laid over a table. A click hides it until the next show().
 */
public class OverlayInfoLabel extends InfoLabel {

    public OverlayInfoLabel() {
        getStyleClass().add("table-overlay-label");
        getField().setOnMouseClicked(e -> setVisible(false));
    }

    public void show() {
        setVisible(true);
    }
}
