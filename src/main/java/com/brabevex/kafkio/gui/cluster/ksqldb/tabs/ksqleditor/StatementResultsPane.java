/*
 * Stacks a results table's filter bar above the table, which is wrapped in an OverlayTableView.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable.StatementResultsTable;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The table of a statement's answer under its filter bar.
 */
public class StatementResultsPane extends VBox {

    public StatementResultsPane(KafkIoServices services, ClusterContext clusterContext, StatementResultsTable resultsTable) {
        OverlayTableView table = new OverlayTableView(resultsTable.getTable());
        // The table takes all spare height, so the filter bar keeps its preferred size.
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(resultsTable.getView(), table);
    }
}
