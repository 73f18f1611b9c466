/*
 * Tool bar for the Schema Registry header holding a vertical separator and one create-schema
 * button. The constructor stores the services and cluster context before buildItems, because the
 * SchemaCreateAction built there receives both.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.schemaactions.SchemaCreateAction;
import app.menu.MenuAction;
import app.menu.ButtonFactory;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

public class SchemaRegistryToolBar extends ToolBar {

    private final KafkIoServices services;

    private final ClusterContext clusterContext;

    public SchemaRegistryToolBar(final KafkIoServices services, final ClusterContext clusterContext) {
        super();
        setId("schemaRegistryToolBar");
        this.services = services;
        this.clusterContext = clusterContext;
        buildItems();
    }

    private void buildItems() {
        final var buttons = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The action gets false as its last argument, whereas the edit button in SchemaToolBar
        // passes true to the same action class.
        getItems()
                .addAll(new Separator(Orientation.VERTICAL),
                        buttons.createButton(MenuAction.SCHEMA_CREATE, new SchemaCreateAction(this, services, clusterContext, false))
                );

        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
