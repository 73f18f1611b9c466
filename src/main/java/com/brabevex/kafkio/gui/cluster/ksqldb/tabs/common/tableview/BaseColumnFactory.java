/*
 * Helpers that set a table column's id and header text and then return that same column.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import javafx.scene.control.TableColumn;

/**
 * Base of the column factories: gives a table column its id and header text.
 */
public class BaseColumnFactory {

    public static <S, T> TableColumn<S, T> createColumn(String id, String title) {
        return createColumn(id, title, new TableColumn<>());
    }

    /**
     * This returns the column it was given, so a typed or subclassed column can be created and
     * configured in one expression.
     */
    public static <S, T> TableColumn<S, T> createColumn(String id, String title, TableColumn<S, T> column) {
        column.setId(id);
        column.setText(title);
        return column;
    }
}
