/*
 * A tasks table column with ConnectorTaskRow rows that holds the ConnectorTaskColumnDef it was
 * made from.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table;

import javafx.scene.control.TableColumn;

/**
 * A tasks table column tied to the column definition it was made from.
 */
public class ConnectorTaskTableColumn<T> extends TableColumn<ConnectorTaskRow, T> {

    private final ConnectorTaskColumnDef columnDef;

    public ConnectorTaskTableColumn(ConnectorTaskColumnDef columnDef) {
        this.columnDef = columnDef;
    }
}
