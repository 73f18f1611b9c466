/*
 * Stacks a table above a label that shows its row count. The constructor keeps an invalidation
 * listener on whichever item list the table holds and moves it when the list is replaced. Every
 * change calls update, which rewrites the count and, by default, shows the label again.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Setter;

/**
 * A table with its row count under its bottom left corner, where it covers no row. A click hides the
 * count; it shows again when the rows change, unless reShowHiddenOnTableChange is false.
 */
public class OverlayTableView extends VBox {

    private final Label countLabel = new Label();

    @Setter
    private boolean reShowHiddenOnTableChange = true;

    public OverlayTableView(TableView<?> table) {
        this(table, null);
    }

    public OverlayTableView(TableView<?> table, String title) {
        countLabel.getStyleClass().add("table-overlay-label");
        countLabel.setOnMouseClicked(e -> countLabel.setVisible(false));
        // Binding managed to visible lets a hidden count give its space back to the table.
        countLabel.managedProperty().bind(countLabel.visibleProperty());
        VBox.setMargin(countLabel, new Insets(5));
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(table, countLabel);
        VBox.setVgrow(this, Priority.ALWAYS);

        InvalidationListener rowsChanged = o -> update(table, title);
        // The row listener moves from the old list to the new one, so only the current list
        // updates the count.
        table.itemsProperty().addListener((o, oldItems, newItems) -> {
            if (oldItems != null) {
                oldItems.removeListener(rowsChanged);
            }
            if (newItems != null) {
                newItems.addListener(rowsChanged);
            }
            update(table, title);
        });
        if (table.getItems() != null) {
            table.getItems().addListener(rowsChanged);
        }
        update(table, title);
    }

    private void update(TableView<?> table, String title) {
        // A table without an item list counts as zero rows.
        int count = table.getItems() == null ? 0 : table.getItems().size();
        // With no title the text is "12 rows"; with the title "Users" it is "12 Users".
        countLabel.setText(title == null ? Messages.translate("%0 rows", count) : count + " " + title);
        // When this is false, a hidden count stays hidden, but its text still updates.
        if (reShowHiddenOnTableChange) {
            countLabel.setVisible(true);
        }
    }
}
