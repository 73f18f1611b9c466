/*
 * Base for views that are shown as dialogs through DialogSpec and return themselves as the content
 * node. The constructor builds a header with an empty text label, a spacer and the bold cluster
 * name, and puts the padded content box in the center. Subclasses then fill the label with
 * setHeader and add their controls to the content box, either directly or through createFormGrid.
 */
package com.brabevex.kafkio.gui.util;

import atlantafx.base.controls.Spacer;

import com.brabevex.common.javafx.gui.DialogSpec;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

/**
 * A view shown in its own stage for one cluster: a header naming what the view does and the
 * cluster it acts on, above a content box.
 */
public abstract class ClusterAwareCtStageBorderPane extends BorderPane implements DialogSpec {

    @Getter
    private final ClusterContext clusterContext;

    @Getter
    private final VBox contentVbox = new VBox(10);

    private final Label headerLabel = new Label();

    protected ClusterAwareCtStageBorderPane(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        // The cluster name is read once here, so a later rename is not shown in the header.
        Label clusterLabel = new Label(clusterContext.getClusterProperties().getName());
        clusterLabel.getStyleClass().add("bold");
        HBox header = new HBox(10, headerLabel, new Spacer(), clusterLabel);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10));
        contentVbox.setPadding(new Insets(10));
        setTop(header);
        setCenter(contentVbox);
    }

    protected final void setHeader(Node graphic, String text) {
        headerLabel.setGraphic(graphic);
        headerLabel.setText(text);
    }

    /**
     * A new form grid with the given gap between its columns, placed at the end of the content box.
     */
    protected final GridPane createFormGrid(double gap) {
        GridPane grid = new GridPane();
        grid.setHgap(gap);
        grid.setVgap(10);
        // Each call appends a new grid, so two calls give two grids stacked in the content box.
        contentVbox.getChildren().add(grid);
        return grid;
    }

    @Override
    public Region getContentNode() {
        return this;
    }
}
