/*
 * Shows a cluster overview built from ClusterOverviewModel. Each figure is a card bound to one
 * model property or binding, and the configuration sits in a read-only text area. Those bindings
 * update the screen once the model's values change. loadOverview runs once at construction and
 * again on each press of the refresh button.
 */
package com.brabevex.kafkio.gui.cluster.overview;

import atlantafx.base.controls.Card;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.helpers.CardFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * The cluster's overview: broker, topic and partition counts, version, controller, disk use, the
 * features the cluster offers, and its configuration with secrets masked.
 */
public class OverviewView extends BorderPane {

	@Getter
	private final ClusterOverviewModel viewModel;
	private final FlowPane cards = new FlowPane(10, 10);

	public OverviewView(ClusterContext clusterContext) {
		setId("overviewView");
		// The services are taken straight from afterburner's Injector, because this view is built
		// without FXML injection.
		viewModel = new ClusterOverviewModel(clusterContext, Injector.instantiateModelOrService(KafkIoServices.class));

		ClusterSectionLabel title = new ClusterSectionLabel(IconCatalog.Icon.HOME.name());
		title.setText(Messages.get("Overview"));
		// This passes the cluster and this view's class to the section label.
		title.setDuplication(clusterContext, getClass());
		Button refresh = IconCatalog.Icon.REFRESH.createIconButton();
		// Each press calls loadOverview again with the view itself, so the bound cards update as
		// the model fills.
		refresh.setOnAction(e -> viewModel.loadOverview(this));

		// The numeric properties are turned into text with asString, so a count of 3 shows as "3".
		card("overviewBrokers", "Brokers", viewModel.brokerCountProperty().asString());
		card("overviewLiveBrokers", "Live Brokers", viewModel.liveBrokerCountProperty().asString());
		card("overviewController", "Active Controller", viewModel.controllerIdProperty().asString());
		card("overviewVersion", "Kafka Version", viewModel.kafkaVersionProperty());
		card("overviewClusterName", "Cluster Name", viewModel.clusterNameProperty());
		card("overviewTopics", "Topics", viewModel.topicCountProperty().asString());
		// Partitions and disk use come from bindings the model computes, not from single
		// properties.
		card("overviewPartitions", "Online Partitions", viewModel.partitionSummaryBinding());
		card("overviewDisk", "Disk Usage (bytes)", viewModel.diskUsageBinding());
		// These six cards show text the model derives for each cluster feature.
		card("overviewKafkaConnect", "Kafka Connect", viewModel.kafkaConnectEnabledText());
		card("overviewSchemaRegistry", "Schema Registry", viewModel.schemaRegistryEnabledText());
		card("overviewKsqlDb", "ksqlDB", viewModel.ksqlDbEnabledText());
		card("overviewTopicDeletion", "Topic Deletion", viewModel.topicDeletionEnabledText());
		card("overviewAclView", "ACL View", viewModel.aclViewEnabledText());
		card("overviewAclEdit", "ACL Edit", viewModel.aclEditEnabledText());

		TextArea config = new TextArea();
		config.setId("overviewConfig");
		config.setEditable(false);
		// The area is bound one way, so it follows each reload and cannot be edited.
		config.textProperty().bind(viewModel.configTextProperty());

		setTop(new HBox(10, title, refresh));
		setCenter(new VBox(10, cards, config));
		setPadding(new Insets(10));
		// This loading runs after every card and the config area are bound, so the first values
		// reach the screen.
		viewModel.loadOverview(this);
	}

	/**
	 * This makes one card with the given id, title and bound value, and appends it to the flow
	 * pane. Cards wrap onto new rows as the width shrinks.
	 */
	private void card(String id, String title, ObservableValue<String> value) {
		Card card = new Card();
		card.setId(id);
		// A minimum width of 170 stops the flow pane from squeezing cards below that size.
		card.setMinWidth(170);
		CardFactory.bindCard(card, title, "title-4", value);
		cards.getChildren().add(card);
	}
}
