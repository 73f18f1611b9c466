/*
 * Gives a combo box's list cells and button cell a cell type that shows textCallback's text for
 * each item, and no text for empty or null items.
 */
package app.table;

import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * Shows the items of a combo box, in its list and button, as the text a function gives.
 */
public final class TableCellBinder {

    /**
     * Each cell reads this field whenever it updates, so a later setTextCallback also changes
     * cells already made. It defaults to String.valueOf.
     */
    private Function<Object, String> textCallback = String::valueOf;

    public TableCellBinder setTextCallback(Function<Object, String> textCallback) {
        this.textCallback = textCallback;
        return this;
    }

    public <T> void apply(ComboBox<T> comboBox) {
        comboBox.setCellFactory(list -> new TextCell<>());
        comboBox.setButtonCell(new TextCell<>());
    }

    private final class TextCell<T> extends ListCell<T> {
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : textCallback.apply(item));
        }
    }
}
