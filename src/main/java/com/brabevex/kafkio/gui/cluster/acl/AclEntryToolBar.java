/*
 * Builds a JavaFX toolbar holding a single button, made by ButtonFactory from the ACL_DELETE_ENTRY
 * menu action and an AclDeleteAction that receives this toolbar, the services and the cluster
 * context. The constructor stores both fields before calling buildItems, because the action is
 * created from them.
 */
package com.brabevex.kafkio.gui.cluster.acl;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.acl2.AclDeleteAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;

import javafx.scene.control.ToolBar;

/** The toolbar. */
public class AclEntryToolBar extends ToolBar {

    private final KafkIoServices services;
    private final ClusterContext clusterContext;

    public AclEntryToolBar(final KafkIoServices services, final ClusterContext clusterContext) {
        this.setId("aclEntriesToolBar");
        this.services = services;
        this.clusterContext = clusterContext;
        this.buildItems();
    }

    private void buildItems() {
        final ButtonFactory factory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        this.getItems().addAll(
                factory.createButton("deleteAclBtn", MenuAction.ACL_DELETE_ENTRY, new AclDeleteAction(this, services, clusterContext))
        );

        // Both style classes match those added by the create toolbar, so the two toolbars share
        // styling.
        this.getStyleClass().add("mainToolbar");
        this.getStyleClass().add("tab-content-toolbar");
    }

}
