/*
 * A toolbar of actions for the selected connector: start, pause and stop; restart of the connector
 * and of its tasks; offset reset; edit; and delete. Each button is made by ButtonFactory from an
 * id, a MenuAction and an action object that receives this toolbar, the services and the cluster
 * context. Vertical separators split the buttons into groups.
 */
package com.brabevex.kafkio.gui.cluster.connect;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.connector.ConnectorDialogAction;
import app.connector.DeleteConnectorAction;
import app.connector.PauseConnectorAction;
import app.connector.ResetOffsetsAction;
import app.connector.RestartConnectorAction;
import app.connector.RestartTasksAction;
import app.connector.StartConnectorAction;
import app.connector.StopConnectorAction;
import app.menu.MenuAction;
import app.menu.ButtonFactory;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

public class ConnectorToolBar extends ToolBar {
    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    public ConnectorToolBar(KafkIoServices appContext, ClusterContext clusterContext) {
        super();
        setId("connectorToolBar");
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        addItems();
    }

    private void addItems() {
        // One factory per toolbar, built from the settings cache, makes every button below.
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The two restart-tasks buttons use the same action class, and its flag chooses failed
        // tasks only (true) or all tasks (false); the edit button gets its handler from a dialog
        // action in UPDATE mode.
        getItems().addAll(
            buttonFactory.createButton("startConnectorBtn", MenuAction.CONNECTOR_START
                , new StartConnectorAction(this, appContext, clusterContext)),
            buttonFactory.createButton("pauseConnectorBtn", MenuAction.CONNECTOR_PAUSE
                , new PauseConnectorAction(this, appContext, clusterContext)),
            buttonFactory.createButton("stopConnectorBtn", MenuAction.CONNECTOR_STOP
                , new StopConnectorAction(this, appContext, clusterContext)),
            new Separator(Orientation.VERTICAL),
            buttonFactory.createButton("restartConnectorBtn", MenuAction.CONNECTOR_RESTART
                , new RestartConnectorAction(this, appContext, clusterContext)),
            buttonFactory.createButton("restartAllTasksBtn", MenuAction.CONNECTOR_RESTART_ALL_TASKS
                , new RestartTasksAction(this, appContext, clusterContext, false)),
            buttonFactory.createButton("restartFailedTasksBtn", MenuAction.CONNECTOR_RESTART_FAILED_TASKS
                , new RestartTasksAction(this, appContext, clusterContext, true)),
            new Separator(Orientation.VERTICAL),
            buttonFactory.createButton("resetOffsetsConnectorBtn", MenuAction.CONNECTOR_RESET_OFFSETS
                , new ResetOffsetsAction(this, appContext, clusterContext)),
            new Separator(Orientation.VERTICAL),
            buttonFactory.createButton("connectorEditBtn", MenuAction.CONNECTOR_EDIT
                , new ConnectorDialogAction(this, appContext, clusterContext
                    , ConnectorDialogAction.DialogMode.UPDATE).createAction(this)),
            new Separator(Orientation.VERTICAL),
            buttonFactory.createButton("connectorDeleteBtn", MenuAction.CONNECTOR_DELETE, new DeleteConnectorAction(this, appContext, clusterContext))
        );
        // These style classes give this toolbar the same look as the other main and tab-content
        // toolbars.
        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
