/*
 * The cell values are CellValue<S, T> rather than T, so a cell factory sees the row along with the
 * value, as the row-aware columns need.
 */
package com.brabevex.kafkio.gui.cluster.connect.table;

import com.brabevex.kafkio.gui.common.CellValue;

import javafx.scene.control.TableColumn;

/**
 * A connectors table column whose cells pair the row with the shown value.
 */
public class ConnectorTableColumn<S, T> extends TableColumn<S, CellValue<S, T>> {

    private final ConnectorColumn column;

    public ConnectorTableColumn(ConnectorColumn column) {
        this.column = column;
    }
}
