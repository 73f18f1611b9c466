/*
 * Tool bar for the schema table offering edit and delete buttons, with a separator between them.
 * It keeps the services and cluster context that both actions are created with.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.schemaactions.SchemaCreateAction;
import ct.schemaactions.SchemaDeleteAction;
import app.menu.MenuAction;
import app.menu.ButtonFactory;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

public class SchemaToolBar extends ToolBar {

    private final KafkIoServices services;

    private final ClusterContext clusterContext;

    public SchemaToolBar(final KafkIoServices services, final ClusterContext clusterContext) {
        super();
        setId("schemaToolBar");
        this.services = services;
        this.clusterContext = clusterContext;
        buildItems();
    }

    private void buildItems() {
        final var buttons = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The edit button reuses SchemaCreateAction with true as its last argument, while the
        // create button in SchemaRegistryToolBar passes false; the delete button gets its own
        // SchemaDeleteAction.
        getItems()
                .addAll(
                        buttons.createButton("editSchemaMenuItem", MenuAction.SCHEMA_EDIT,
                                new SchemaCreateAction(this, services, clusterContext, true)),
                        new Separator(Orientation.VERTICAL),
                        buttons.createButton("deleteSchemaMenuItem", MenuAction.SCHEMA_DELETE,
                                new SchemaDeleteAction(this, services, clusterContext))
                );

        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
