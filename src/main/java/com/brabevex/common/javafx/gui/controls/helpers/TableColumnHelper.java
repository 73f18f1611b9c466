/*
 * Turns table rows into copyable text and builds special table columns. A row becomes one "Header:
 * value" line per visible column. The header comes from the column title or its graphic, and the
 * value comes from the column's cell value factory, optionally mapped by a function stored under
 * the "ct.copyText" column property. Columns drop out when marked through the
 * "ct.excludeFromSummary" property or when their header contains a caller-given substring. It also
 * finds the TableCell around a node, builds icon-button columns and toggles a compact style class.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.controls.InfoFieldBase;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.google.common.base.Strings;

import ct.css.CssClasses;
import app.table.TableCellFactory;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

public final class TableColumnHelper {

    /**
     * Mark this column as not to have its data included with summary
     * @param column the column
     */
    public static void markExcludedFromSummary(TableColumn<?, ?> column) {
        column.getProperties().put("ct.excludeFromSummary", Boolean.TRUE);
    }
    /**
     * Only a stored Boolean.TRUE counts. A missing key or any other value leaves the column
     * included.
     */
    private static boolean isExcludedFromSummary(TableColumn<?, ?> column) {
        return Boolean.TRUE.equals(column.getProperties().get("ct.excludeFromSummary"));
    }

    /**
     * The value is computed the way the table does, by calling the column's cell value factory
     * with a fresh CellDataFeatures for the row, so it does not depend on which cells are
     * rendered. A missing factory, a null observable, a null value or a null result from the copy
     * function all give an empty string. With no copy function, an Integer 42 gives "42".
     */
    private static <T> String cellText(TableColumn<T, ?> column, T row) {
        @SuppressWarnings("unchecked")
        ObservableValue<?> observableValue = (column.getCellValueFactory() == null) ? null :
                column.getCellValueFactory()
                        .call(new TableColumn.CellDataFeatures(
                                column.getTableView(),
                                column,
                                row));
        Object cellValue = (observableValue == null) ? null : observableValue.getValue();

        String copyTextString = "";

        Object copyText = column.getProperties().get("ct.copyText");

        if (copyText instanceof Function) {
            Function<Object, String> copyFunction = (Function<Object, String>) copyText;

            if (cellValue == null) {
                return copyTextString;
            }

            copyTextString = copyFunction.apply(cellValue);

            if (copyTextString == null) {
                copyTextString = "";
            }

        } else {
            if (cellValue == null) {
                return "";
            }

            copyTextString = cellValue.toString();

        }

        return copyTextString;
    }

    public static <T> StringBuilder selectedRowText(TableView<T> tableView,
                                                    Set<String> excludes) {

        // With no selected row the result is an empty builder, never null.
        T selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return new StringBuilder();
        }

        return rowText(tableView, excludes, selectedItem);
    }

    public static <T> StringBuilder allRowsText(TableView<T> tableView,
                                                Set<String> excludes) {
        if ( tableView.getItems() == null ||
             tableView.getItems().isEmpty()) {
            return new StringBuilder();
        }

        StringBuilder rowsText = new StringBuilder();

        // Each row block already ends in a newline, so the extra one leaves a blank line between
        // rows. Two rows give "Key: a\nValue: 1\n\nKey: b\nValue: 2\n\n".
        for (T item : tableView.getItems()) {
            rowsText.append(rowText(tableView, excludes, item));
            rowsText.append("\n");
        }

        return rowsText;
    }

    private static <T> StringBuilder rowText(TableView<T> tableView,
                                             Set<String> excludes,
                                             T item) {
        // Only the table's top-level column list is walked.
        return columnsText(tableView.getColumns(), excludes, item);
    }

    private static <T> StringBuilder columnsText(List<? extends TableColumn<T, ?>> columns,
                                                 Set<String> excludes,
                                                 T item) {
        StringBuilder stringBuilder = new StringBuilder();
        // Concatenate the value of each column for the given row.
        for (TableColumn<T,?> column : columns) {
            String columnHeaderText;
            // Skip hidden and excluded columns
            if (!column.isVisible() ||
                     isExcludedFromSummary(column) ||
                    ((columnHeaderText = columnHeaderText(column)) != null &&
                            excludes.stream().anyMatch(e -> columnHeaderText.toLowerCase()
                                    .contains(e.toLowerCase())))) {
                // Short-circuit evaluation means the header is computed only for visible, unmarked
                // columns. The exclude match is a case-insensitive substring test, so the set
                // {"<unknown>"} drops any header that contains "<UNKNOWN>" in any case.
                continue;
            }
            stringBuilder.
                    append(columnHeaderText).
                    append(": ").
                    append(cellText(column, item)).
                    append("\n");
        }
        return stringBuilder;
    }

    /**
     * The search starts at the node itself, so a TableCell argument is returned unchanged. A null
     * argument, or a node with no TableCell ancestor, gives null.
     */
    public static TableCell<?, ?> findTableCell(Node child) {
        Node parent = child;
        while (parent != null && !(parent instanceof TableCell)) {
            parent = parent.getParent();
        }
        return (TableCell<?, ?>) parent;
    }


    /**
     * An empty or null title falls back to the label of the column graphic. The result is
     * therefore never empty: either real text or "<unknown>".
     */
    private static <T> String columnHeaderText(TableColumn<T,?> column) {
        String text = column.getText();
        if (text == null || Strings.isNullOrEmpty(text)) {
            text = nodeLabelText(column.getGraphic());
        }
        return text;
    }

    /**
     * InfoFieldBase wrappers are unwrapped through getField until some other node is reached. That
     * node's Text or Labeled text is used, and any other type gives nothing. A null node or empty
     * text yields "<unknown>", the marker that summary callers exclude.
     */
    private static <T> String nodeLabelText(Node node) {
        String text = "";
        while (node != null) {
            if (node instanceof InfoFieldBase<?>) {
                node = ((InfoFieldBase<?>) node).getField();
            } else {
                if (node instanceof Text) {
                    text = ((Text)node).getText();
                }
                if (node instanceof Labeled) {
                    text = ((Labeled)node).getText();
                }
                break;
            }
        }

        if (Strings.isNullOrEmpty(text)) {
            return "<unknown>";
        } else {
            return text;
        }
    }


    /**
     * Each cell receives the whole row as its value, and the graphic factory turns that row into
     * an icon button with the label as its tooltip. The column cannot be resized or sorted, stays
     * between the given widths, and is marked excluded so its buttons never appear in summaries.
     */
    public static <T> TableColumn<T, T> createButtonColumn(
            String buttonLabel,
            IconButtonBuilder iconButtonBuilder,
            BiConsumer<T, TableView<T>> consumer,
            Function<T, Boolean> buttonDisableFun,
            double minWidth,
            double maxWidth) {
        TableColumn<T, T> column = new TableColumn<>();
        column.setResizable(false);
        column.setSortable(false);

        column.setCellValueFactory(
                cellData ->
                        new ReadOnlyObjectWrapper<>(cellData.getValue())
        );
        column.minWidthProperty().set(minWidth);
        column.maxWidthProperty().set(maxWidth);

        TableColumnHelper.markExcludedFromSummary(column);

        TableCellFactory<T, T> tableCellFactory = new TableCellFactory<>();

        Function<T, Node> buttonFunction = t -> {
            Button btn = iconButtonBuilder.createIconButton();
            Tooltip.install(btn, new Tooltip(buttonLabel));

            // The TableView passed to the consumer is found at click time by a CSS lookup of
            // ".table-view" in the button's scene, which yields the first match.
            btn.setOnAction(
                    event -> consumer.accept(t,
                            (TableView<T>) btn.getScene().lookup(".table-view")
                    )
            );
            // The disabled state is computed once, when the button is created for its row. A null
            // function leaves the button enabled.
            if (buttonDisableFun != null) {
                btn.setDisable(buttonDisableFun.apply(t));
            }

            return btn;
        };

        tableCellFactory.setGraphicFactory(buttonFunction);
        tableCellFactory.install(column);

        return column;
    }

    public static void setCompact(CtTableView s, Boolean aBoolean) {
        // aBoolean is unboxed here, so it must not be null.
        if (aBoolean) {
            CssClasses.addClass(s, "ct-table-compact");
        } else {
            CssClasses.removeClass(s, "ct-table-compact");
        }
    }
}
