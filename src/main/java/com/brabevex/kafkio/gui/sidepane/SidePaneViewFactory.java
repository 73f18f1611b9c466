/*
 * Builds the JavaFX node for a SidePaneItem through the services' object factory.
 */
package com.brabevex.kafkio.gui.sidepane;

import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClusterGroupTreeView;
import com.brabevex.kafkio.gui.health.HealthView;

import app.settings.ConfigurationModel;

import javafx.scene.Node;

public class SidePaneViewFactory {

    private final ConfigurationModel    injector;
    private final FileUpdateMonitor fileMonitor;
    private final KafkIoServices     context;

    public SidePaneViewFactory(
            final ConfigurationModel injector,
            final KafkIoServices     context,
            final FileUpdateMonitor  fileMonitor) {

        this.injector    = injector;
        this.context     = context;
        this.fileMonitor = fileMonitor;
    }

    /**
     * The switch expression covers every constant without a default, so a new SidePaneItem will
     * not compile until it gets a case here. A null item throws NullPointerException. Only the
     * cluster tree is given the services context.
     */
    public final Node createView(final SidePaneItem sub) {
        return switch (sub) {
            case HEALTH         -> context.getObjectFactory().create(HealthView.class);
            case KAFKA_CLUSTERS -> context.getObjectFactory().create(ClusterGroupTreeView.class, context);
        };
    }
}
