/*
 * Shows one ksqlDB server's connectors. A ConnectorInfoLoader owns the connector list. The table
 * and both toolbars work on that same list, so whatever the loader loads appears everywhere.
 * Nothing loads until refresh() is called.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * The connectors of one ksqlDB server, with the create button and the delete button for the
 * selected connector; refresh() loads them.
 */
public class ConnectorInfoView extends BorderPane {

    private final ConnectorInfoLoader loader;

    public ConnectorInfoView(KafkIoServices services, ClusterContext clusterContext, String ksqlDbName) {
        loader = new ConnectorInfoLoader(this, services, clusterContext, ksqlDbName);
        // The table reads a SortedList over the loader's list, so sorting by a column leaves the
        // loader's own order alone. The unsorted list is passed as well, and the label is the
        // table's text for when there are no connectors.
        ConnectorInfoTable table = new ConnectorInfoTable(new SortedList<>(loader.getConnectors()), services, ksqlDbName,
                loader.getConnectors(), clusterContext, new Label(Messages.get("No connectors")));
        // The second toolbar follows the table's selected item, so the table must be built before
        // it.
        setTop(new HBox(new KsqlDbConnectToolBar(services, clusterContext, loader.getConnectors(), ksqlDbName),
                new KsqlDbConnectorToolBar(services, clusterContext, ksqlDbName, loader.getConnectors(),
                        table.getSelectionModel().selectedItemProperty())));
        setCenter(table);
    }

    public void refresh() {
        loader.refresh();
    }
}
