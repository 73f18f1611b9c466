/*
 * Installs a click filter that clears a table's selection when the click lands on an empty filler
 * row.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public final class TableSelectionHelper {

    private TableSelectionHelper() {
    }

    /** A click on the empty area below the rows clears the selection. */
    public static void install(TableView<?> table) {
        table.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            Node n = e.getPickResult().getIntersectedNode();
            // Walks up from the clicked node to the nearest TableRow and stops at the table
            // itself, so clicks on headers or scroll bars find no row and change nothing.
            while (n != null && n != table && !(n instanceof TableRow)) {
                n = n.getParent();
            }
            // Only empty rows clear the selection; clicks on rows with data keep the normal
            // selection behaviour.
            if (n instanceof TableRow<?> row && row.isEmpty()) {
                table.getSelectionModel().clearSelection();
            }
        });
    }
}
