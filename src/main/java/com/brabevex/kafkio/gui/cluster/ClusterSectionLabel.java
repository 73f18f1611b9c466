/*
 * Labels a cluster section with an icon chosen by name, followed by a duplicate button and the
 * inherited info button. setDuplication makes the duplicate button post an OPEN_TAB
 * ClusterTabRequest for the given cluster context and view class, and tints its icon with the
 * cluster's color when one is set.
 */
package com.brabevex.kafkio.gui.cluster;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.css.CssClasses;
import app.notify.ClusterTabRequest;

import javafx.beans.NamedArg;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import lombok.Getter;

/**
 * Cluster Section Label.
 */
@Getter
public class ClusterSectionLabel extends InfoLabel {

	private final Node graphicNode;
	private Button duplicateBtn;

	public ClusterSectionLabel(@NamedArg("iconName") String iconName) {
		// Icon.valueOf throws IllegalArgumentException when iconName matches no constant; NamedArg
		// lets FXML supply the name.
		graphicNode = IconCatalog.Icon.valueOf(iconName).getGraphicNode();
		getField().setGraphic(graphicNode);
		getStyleClass().add("cluster-section-label");
		duplicateBtn.setTooltip(new Tooltip("Duplicate Tab"));
	}

	/**
	 * Configures duplicate button.
	 *
	 * @param context
	 *            cluster context
	 * @param view
	 *            duplicated pane class
	 */
	public void setDuplication(ClusterContext context, Class<? extends Pane> view) {
		this.setTextContentForInfoPopOver(
				"Creates a duplicated view tab; use duplicated views to easily perform & switch between concurrent activities on the same cluster.");
		duplicateBtn.setOnAction(e -> {
			// Each click posts a new request through EventBusUtils.
			EventBusUtils.post(new ClusterTabRequest(ClusterTabRequest.ClusterTabActionType.OPEN_TAB, context, view));
		});
		if (ClusterColors.hasColor(context)) {
			CssClasses.setProperty(duplicateBtn.getGraphic(), "-fx-icon-color", ClusterColors.colorOf(context));
		}
	}

	@Override
	protected void addChildNodes() {
		// Created only when still null, so a repeated call reuses the same button; children are
		// laid out as field, duplicate button, info button.
		if (duplicateBtn == null) {
			duplicateBtn = IconCatalog.Icon.DUPLICATE.createIconButton();
		}
		getChildren().addAll(field, duplicateBtn, infoButton);
	}

}
