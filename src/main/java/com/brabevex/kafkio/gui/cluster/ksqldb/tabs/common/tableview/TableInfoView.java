/*
 * Shows the tables of one ksqlDB server in a sortable table fed by a TableInfoLoader. Nothing
 * loads until refresh() is called.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * The tables of one ksqlDB server; refresh() loads them.
 */
public class TableInfoView extends BorderPane {

    private final TableInfoLoader loader;

    public TableInfoView(KafkIoServices services, ClusterContext clusterContext, String ksqlDbName) {
        // The loader must exist before the table, because the table wraps the loader's list in a
        // SortedList so that sorting never reorders that list.
        loader = new TableInfoLoader(this, services, clusterContext, ksqlDbName);
        setCenter(new TableInfoTable(new SortedList<>(loader.getTableInfoList()), services, clusterContext,
                new Label(Messages.get("No tables"))));
    }

    public void refresh() {
        loader.refresh();
    }
}
