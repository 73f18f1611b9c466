/*
 * Toolbar for a ksqlDB tab of a cluster, holding the services and cluster context it was built
 * with. The constructor sets the connectToolBar node id and then calls initToolBar, which applies
 * the mainToolbar and tab-content-toolbar style classes.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.ButtonFactory;

import javafx.scene.control.ToolBar;

public class KsqlDbToolBar extends ToolBar {
    private final KafkIoServices appServices;
    private final ClusterContext clusterContext;

    public KsqlDbToolBar(KafkIoServices appServices2, ClusterContext clusterContext) {
        // The id is set before initToolBar runs, so the node already has it when the style classes
        // are added.
        this.setId("connectToolBar");
        this.appServices = appServices2;
        this.clusterContext = clusterContext;
        initToolBar();
    }

    private void initToolBar() {
        final ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        getItems().addAll();
        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
