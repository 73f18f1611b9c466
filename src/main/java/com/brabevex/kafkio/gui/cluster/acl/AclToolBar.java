/*
 * Builds a JavaFX toolbar with one create button, made by ButtonFactory from the ACL_CREATE menu
 * action and an AclCreateAction that gets this toolbar, the services and the cluster context.
 * Unlike the delete-entry toolbar, the button is created without an id argument.
 */
package com.brabevex.kafkio.gui.cluster.acl;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.acl2.AclCreateAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

/** The toolbar. */
public class AclToolBar extends ToolBar {

    private final KafkIoServices services;
    private final ClusterContext clusterContext;

    public AclToolBar(final KafkIoServices services, final ClusterContext clusterContext) {
        this.setId("schemaRegistryToolBar");
        this.services = services;
        this.clusterContext = clusterContext;
        // Must run after both fields are assigned, since the action is constructed from services
        // and clusterContext; an earlier call would pass nulls.
        this.buildItems();
    }

    private void buildItems() {
        final ButtonFactory factory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        final Button btnCreateAcl =
                factory.createButton(
                        MenuAction.ACL_CREATE,
                        new AclCreateAction(this, services, clusterContext)
                );
        this.getItems().addAll(
                btnCreateAcl
        );

        this.getStyleClass().add("mainToolbar");
        this.getStyleClass().add("tab-content-toolbar");
    }

}
