/*
 * Shows the queries of one ksqlDB server in a sortable table fed by a QueryInfoLoader. Nothing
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
 * The queries of one ksqlDB server; refresh() loads them.
 */
public class QueryInfoView extends BorderPane {

    private final QueryInfoLoader loader;

    public QueryInfoView(KafkIoServices services, ClusterContext clusterContext, String ksqlDbName) {
        // The loader must exist before the table, because the table wraps the loader's list in a
        // SortedList so that sorting never reorders that list.
        loader = new QueryInfoLoader(this, services, clusterContext, ksqlDbName);
        setCenter(new QueryInfoTable(new SortedList<>(loader.getQueryList()), services, clusterContext,
                new Label(Messages.get("No queries"))));
    }

    public void refresh() {
        loader.refresh();
    }
}
