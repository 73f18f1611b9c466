/*
 * Provides the connect view's toolbar, holding a single button for the connector-create action.
 * The constructor sets the node id, stores the services and cluster context, and then fills the
 * items. The fields must be assigned before addItems(), because the dialog action is built from
 * them.
 */
package com.brabevex.kafkio.gui.cluster.connect;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.connector.ConnectorDialogAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;

import javafx.scene.control.ToolBar;

/**
 * Toolbar of the connect view.
 */
public class ConnectToolBar extends ToolBar {


    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;


    public ConnectToolBar(KafkIoServices appContext, ClusterContext clusterContext) {
        // The fixed id lets stylesheets or lookups find this toolbar.
        this.setId("connectToolBar");
        this.appContext = appContext;
        this.clusterContext = clusterContext;


        addItems();
    }


    private void addItems() {

        // The factory is built from the settings cache held by LegacyServiceHolder, not from the
        // injected services.
        final ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The action receives this toolbar as its owner and runs in CREATE mode.
        getItems().addAll(


                buttonFactory.createButton(MenuAction.CONNECTOR_CREATE, new ConnectorDialogAction(this, appContext, clusterContext, ConnectorDialogAction.DialogMode.CREATE))

        );

        // The toolbar is styled through both classes, the shared main-toolbar style and the
        // tab-content style.
        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");


    }
}
