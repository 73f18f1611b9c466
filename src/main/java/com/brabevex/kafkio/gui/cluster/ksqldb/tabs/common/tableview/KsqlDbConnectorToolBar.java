/*
 * A toolbar for a ksqlDB connector table whose only item is a delete button. The button's action
 * is given this toolbar, the services, the submitter callback, the cluster and ksqlDB name, and
 * the selected-connector property itself, not a captured row.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.connectoractions.DeleteConnectorAction;
import app.ksql.ConnectorInfo;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.tasks.ResultCallback;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.control.ToolBar;

public class KsqlDbConnectorToolBar extends ToolBar {
    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    /**
     * A read-only view of the table's current selection, passed on to the delete action as a
     * property.
     */
    private final ReadOnlyObjectProperty<ConnectorInfo> selectedConnector;
    private final String ksqlDbName;
    private final ResultCallback<ConnectorInfo, Void> submitter;

    public KsqlDbConnectorToolBar(KafkIoServices applicationContext, ClusterContext context, String ksqlDbName,
            ResultCallback<ConnectorInfo, Void> submitter, ReadOnlyObjectProperty<ConnectorInfo> selectedConnector) {
        this.submitter = submitter;

        setId("connectorToolBar");

        this.ksqlDbName = ksqlDbName;
        this.appContext = applicationContext;
        this.clusterContext = context;
        this.selectedConnector = selectedConnector;

        setupItems();
    }

    private void setupItems() {
        // Button settings come from the legacy global settings cache, not from appContext.
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        getItems().addAll(
            buttonFactory.createButton("connectorDeleteBtn",
                MenuAction.CONNECTOR_DELETE, new DeleteConnectorAction(this, appContext,
                    submitter, clusterContext, ksqlDbName, selectedConnector)));

        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
