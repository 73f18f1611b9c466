/*
 * Changes the dock toolbar only where it opens a separate window for undocked content. The window
 * title becomes the cluster name, a dash and the toolbar's title. The content also gets the
 * cluster color as a CSS property.
 */
package com.brabevex.kafkio.gui.util;

import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.css.CssClasses;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dock toolbar whose undocked window names the cluster in its title and carries the cluster's
 * color.
 */
public class ClusterAwareDockToolbar extends DockToolbar {

    private final ClusterContext clusterContext;
    private final ObservableValue<String> title;

    public ClusterAwareDockToolbar(ClusterContext clusterContext, ViewHelper viewHelper, DockSide side,
            ObservableValue<String> title) {
        super(side, title);
        this.clusterContext = clusterContext;
        this.title = title;
    }

    @Override
    protected Stage createWindow(Window owner, StackPane content) {
        Stage stage = super.createWindow(owner, content);
        // Because this is a binding, the window title follows later changes of the toolbar title,
        // while the cluster name is read only once.
        stage.titleProperty().bind(Bindings.concat(clusterContext.getClusterProperties().getName(), " – ", title));
        if (ClusterColors.hasColor(clusterContext)) {
            // Set only for clusters that have a color.
            CssClasses.setProperty(content, "-ct-cluster-color", ClusterColors.colorOf(clusterContext));
        }
        return stage;
    }
}
