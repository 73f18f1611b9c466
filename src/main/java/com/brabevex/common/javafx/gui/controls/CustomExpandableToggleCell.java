/*
 * Table cell for a TableRowExpanderColumn; its single button toggles the row's expansion and shows
 * a chevron that matches the Boolean expanded state.
 */
package com.brabevex.common.javafx.gui.controls;

import atlantafx.base.theme.Styles;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

import org.controlsfx.control.table.TableRowExpanderColumn;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Expander cell with a chevron button: right when collapsed, down when expanded.
 */
public class CustomExpandableToggleCell<S> extends TableCell<S, Boolean> {

    private final Button button = new Button();

    public CustomExpandableToggleCell(TableRowExpanderColumn<S> column) {
        button.getStyleClass().addAll(Styles.BUTTON_ICON, Styles.FLAT);
        button.setFocusTraversable(false);
        // getIndex is read at click time, so a reused cell toggles the row it currently shows.
        button.setOnAction(e -> column.toggleExpanded(getIndex()));
    }

    @Override
    protected void updateItem(Boolean expanded, boolean empty) {
        super.updateItem(expanded, empty);
        // Empty rows and a null state show no button.
        if (empty || expanded == null) {
            setGraphic(null);
        } else {
            // The same button is reused; only its icon is rebuilt on each update.
            button.setGraphic(new FontIcon(expanded ? "mdi2c-chevron-down" : "mdi2c-chevron-right"));
            setGraphic(button);
        }
    }
}
