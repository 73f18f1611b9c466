/*
 * Keeps the rows of a ksqlDB result in a chain of three lists: items holds all rows, filteredItems
 * applies the filter bar's text, and tableView sorts what is left. Subclasses add rows to getItems
 * and register columns through createColumn or configureColumn. Only registered columns are
 * searched by the filter.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable;

import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.ksql.api.client.KsqlArray;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TextArea;
import javafx.util.Callback;

/**
 * Rows of a ksqlDB result, filtered by the text of the filter bar (getView) and sorted as the
 * table says; a row passes the filter when one of its cells contains the text, ignoring case.
 */
public abstract class BaseResultsTable<T> {

    /**
     * This is the only list to write to. The filtered and sorted lists follow it on their own.
     */
    private final ObservableList<T> items = FXCollections.observableArrayList();
    private final FilteredList<T> filteredItems = new FilteredList<>(items);
    /**
     * A subclass typically binds this list's comparator to its table's so that clicking a header
     * sorts the rows.
     */
    protected final SortedList<T> tableView = new SortedList<>(filteredItems);
    private final List<TableColumn<T, ?>> columns = new ArrayList<>();
    /**
     * Empty or null text sets a null predicate, which shows every row. Otherwise both sides are
     * lowercased, so "err" matches a cell that reads "ERROR". A null cell becomes the text "null"
     * through String.valueOf.
     */
    private final Node view = FilterSearchHboxFactory.create(text -> filteredItems.setPredicate(
            text == null || text.isEmpty() ? null : row -> columns.stream().anyMatch(
                    column -> String.valueOf(column.getCellData(row)).toLowerCase().contains(text.toLowerCase()))));

    public ObservableList<T> getItems() {
        return items;
    }

    public Node getView() {
        return view;
    }

    /**
     * The factory may take the features of any column type, so one callback can serve columns of
     * different value types.
     */
    protected <V> TableColumn<T, V> createColumn(String columnName,
            Callback<CellDataFeatures<T, ?>, ? extends ObservableValue<V>> valueFactory) {
        TableColumn<T, V> column = new TableColumn<>();
        configureColumn(columnName, column);
        // A method reference adapts the wider callback to the exact type this column needs.
        column.setCellValueFactory(valueFactory::call);
        return column;
    }

    /**
     * This adds the column to the filter's search list. A column configured without this method is
     * shown but never matched.
     */
    protected void configureColumn(String columnName, TableColumn<T, ?> column) {
        column.setId(columnName);
        column.setText(columnName);
        columns.add(column);
    }

    /**
     * This gives a read-only, wrapping text area sized to three rows, for showing long cell
     * values.
     */
    protected TextArea newTextArea() {
        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(3);
        return textArea;
    }

    /**
     * Null values stay null rather than becoming text, so empty cells stay empty.
     */
    protected String formatArray(KsqlArray array) {
        return array == null ? null : array.toJsonString();
    }

    protected String formatNode(JsonNode node) {
        // Jackson's toPrettyString spreads objects and arrays over indented lines.
        return node == null ? null : node.toPrettyString();
    }
}
