/*
 * Toolbar that shows a single button for creating a connector on one ksqlDB server. The button's
 * action is given this toolbar, the services, the cluster context, the completion callback and the
 * ksqlDB name.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.control.ToolBar;

import ct.connectoractions.CreateConnectorAction;
import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import app.menu.ButtonFactory;
import app.menu.MenuAction;

public class KsqlDbConnectToolBar extends ToolBar {

    private final KafkIoServices guiContext;
    private final ClusterContext clusterContext;
    private final ResultCallback<ConnectorInfo, Void> onFinished;
    private final String ksqlDbName;

    public KsqlDbConnectToolBar(KafkIoServices guiContext, ClusterContext clusterContext,
                                ResultCallback<ConnectorInfo, Void> onFinished, String ksqlDbName) {
        this.onFinished = onFinished;
        this.ksqlDbName = ksqlDbName;
        setId("connectToolBar");
        this.guiContext = guiContext;
        this.clusterContext = clusterContext;
        // Must run last, because the action is built from the fields assigned above.
        addConnectorButton();
    }

    private void addConnectorButton() {
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        getItems().addAll(
                buttonFactory.createButton(MenuAction.CONNECTOR_CREATE,
                        new CreateConnectorAction(this, guiContext, clusterContext, onFinished, ksqlDbName))
        );
        // Both style classes are added, so the toolbar gets the main-toolbar look and the
        // tab-content look.
        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }


}
