/*
 * A padded horizontal box that stays empty until setContent fills it. It then holds the caller's
 * node, stretched to the spare width, followed by the bold cluster name and the always-on-top
 * toggle.
 */
package com.brabevex.kafkio.gui.util;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lombok.Getter;

/**
 * Header of a window for one cluster: the window's own content, the cluster's name and a toggle
 * that keeps the window above the others.
 */
public class KafkioCtStageHeaderBox extends HBox {

    /**
     * This class attaches no handler to the toggle.
     */
    @Getter
    private final ToggleButton alwaysOnTopToggleButton = new ToggleButton(Messages.get("Always on top"));

    public KafkioCtStageHeaderBox() {
        super(10);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(5, 10, 5, 10));
    }

    public void setContent(ClusterContext clusterContext, Node content) {
        Label clusterLabel = new Label(clusterContext.getClusterProperties().getName());
        clusterLabel.getStyleClass().add("bold");
        HBox.setHgrow(content, Priority.ALWAYS);
        // setAll replaces the earlier children, so calling setContent again swaps both the content
        // and the cluster label.
        getChildren().setAll(content, clusterLabel, alwaysOnTopToggleButton);
    }
}
