/*
 * Builds the topic overview tab. The constructor stores the cluster context and topic, then loads
 * the FXML with this node as root, which fills the labels and runs initialize. initialize creates
 * the view model from those fields and the services, binds each label to a model value, puts a
 * partition table over the model's partitions in the center, and starts the first load. refresh,
 * also an FXML handler, reloads through the model.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.topic.overview.table.TopicPartitionTable;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

/**
 * Overview tab of one topic: partition, replica and segment counts, min in-sync replicas against
 * the replication factor, the message total, and one table row per partition.
 */
public class TopicOverviewTabView extends BorderPane {

	@Inject
	private KafkIoServices services;

	private final ClusterContext clusterContext;
	private final TopicInfo2 topic;

	@Getter
	private TopicOverviewModel viewModel;

	@FXML
	private Label partitionCountLbl;
	@FXML
	private Label replicaCountLbl;
	@FXML
	private Label segmentCountLbl;
	@FXML
	private Label minInSyncReplicasLbl;
	@FXML
	private Label totalMessagesLbl;

	public TopicOverviewTabView(ClusterContext clusterContext, TopicInfo2 topic) {
		this.clusterContext = clusterContext;
		this.topic = topic;
		// Must come after both fields are set, because the load runs initialize, which reads them.
		ViewLoader.view(this).root(this).load();
	}

	@FXML
	private void initialize() {
		viewModel = new TopicOverviewModel(clusterContext, topic, services);

		partitionCountLbl.textProperty().bind(viewModel.partitionCountProperty().asString());
		replicaCountLbl.textProperty().bind(viewModel.replicaCountProperty().asString());
		segmentCountLbl.textProperty().bind(viewModel.segmentCountProperty().asString());
		// Bound to a ready-made string binding from the model instead of a number property turned
		// into text.
		minInSyncReplicasLbl.textProperty().bind(viewModel.summaryBinding());
		totalMessagesLbl.textProperty().bind(viewModel.totalMessagesProperty().asString());

		// The table gets the model's partitions property itself, so each load's result shows
		// without rebuilding the table.
		TopicPartitionTable table = new TopicPartitionTable(viewModel.partitionsProperty(), services, LegacyServiceHolder.getSettingsCache());
		setCenter(new OverlayTableView(table, "Partitions"));

		// The first load runs only after every binding is in place, so its results reach the
		// labels.
		refresh();
	}

	@FXML
	private void refresh() {
		viewModel.load(this);
	}
}
