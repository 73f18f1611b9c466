/*
 * Builds the action toolbar of the consumers view: an offset-reset button and a
 * delete-consumer-group button with a vertical separator between them. Each button comes from a
 * ButtonFactory backed by the settings cache and runs an action built from this toolbar, the
 * services and the cluster context.
 */
package com.brabevex.kafkio.gui.cluster.consumer;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.actions.ConsumerOffsetResetAction;
import app.consumergroup.actions.DeleteConsumerGroupAction;
import app.menu.MenuAction;
import app.menu.ButtonFactory;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/**
 * The Consumers Toolbar.
 */
public class ConsumersToolBar extends ToolBar {
	private final KafkIoServices services;
	private final ClusterContext clusterContext;

	/**
	 * Both fields are set before buildItems runs because the actions it creates receive services
	 * and clusterContext when they are constructed.
	 */
	public ConsumersToolBar(KafkIoServices services, final ClusterContext clusterContext) {
		super();
		setId("consumersToolBar");
		this.services = services;
		this.clusterContext = clusterContext;
		buildItems();
	}

	/**
	 * Defines the functionality: BUTTON & DESCRIPTION & ACTION
	 */
	private void buildItems() {
		ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

		final var newTopicButton = buttonFactory.createButton(
				"consumerTweakOffsetBtn",
				MenuAction.CONSUMER_OFFSET_RESET,
				new ConsumerOffsetResetAction(this, services, clusterContext)
		);
		final var separator1 = new Separator(Orientation.VERTICAL);
		final var deleteTopicButton  = buttonFactory.createButton(
				"consumerDeleteBtn",
				MenuAction.CONSUMER_DELETE,
				new DeleteConsumerGroupAction(this,services, clusterContext)
		);

		// The order of this call is the left-to-right order of the items on the bar.
		getItems().addAll(newTopicButton, separator1, deleteTopicButton);
		getStyleClass().add("mainToolbar");
		getStyleClass().add("tab-content-toolbar");
	}
}
