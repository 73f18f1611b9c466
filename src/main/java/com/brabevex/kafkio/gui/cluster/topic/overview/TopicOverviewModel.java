/*
 * A view model for a topic's overview tab, exposing observable counts and a partition list that
 * the view binds to. load runs a background fetch of topic details while masking the parent view.
 * On success it replaces the stored topic and refreshes every exposed property; on failure it
 * shows an error dialog. All counts stay at zero until a load succeeds.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.StringBindings;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.offsets.OffsetUtils;
import app.settings.ConfigurationModel;

import java.util.Objects;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicOverviewModel extends BaseViewModel {
	private final DialogHost theme;
	private final ConfigurationModel localizer;
	private final KafkIoServices clusterUi;
	private final ClusterContext clusterContext;
	private final ListProperty<ConsumedRecord> partitionRows = new SimpleListProperty<>(FXCollections.observableArrayList());
	private final IntegerProperty partitionCount = new SimpleIntegerProperty();
	private final IntegerProperty replicaCount = new SimpleIntegerProperty();
	private final IntegerProperty segmentCount = new SimpleIntegerProperty();
	/**
	 * Both start at 0 so the ratio binding built in the constructor has defined inputs before any
	 * load.
	 */
	private final IntegerProperty minInSyncReplicas = new SimpleIntegerProperty(0);
	private final IntegerProperty replicationFactor = new SimpleIntegerProperty(0);
	private final LongProperty totalMessages = new SimpleLongProperty();
	private final ListProperty<PartitionInfo3> partitions = new SimpleListProperty<>(FXCollections.observableArrayList());
	private final ObjectProperty<TopicInfo2> topicProperty = new SimpleObjectProperty<>();
	private StringBinding summaryBinding;
	/**
	 * Starts as the topic passed in, whose name load sends to the server; it is replaced by the
	 * fetched details after each successful load.
	 */
	private TopicInfo2 topic;

	public TopicOverviewModel(ClusterContext clusterContext, TopicInfo2 topic, KafkIoServices clusterUi) {
		// The services fail fast with a NullPointerException here. clusterContext and topic are
		// not checked, and a null topic only fails when load reads its name.
		this.clusterUi = Objects.requireNonNull(clusterUi);
		this.theme = Objects.requireNonNull(clusterUi.getDialogHost());
		this.localizer = Objects.requireNonNull(clusterUi.getPreferencesService());
		this.clusterContext = clusterContext;
		this.topic = topic;
		summaryBinding = StringBindings.ratio(minInSyncReplicas, replicationFactor);
	}

	public final void load(TopicOverviewTabView parent) {
		// throwIfFailed runs before getValue, so a failed response ends the task with an exception
		// instead of returning a value.
		var request = BackgroundTask.of(() -> {
					var response = clusterUi.getKafkaWrapperService().getTopicDetails(clusterContext, topic.getName());
					// Logging happens before the failure check, so failed responses are logged
					// too.
					log.info("Getting topic: {}", response.getValue());
					return response.throwIfFailed().getValue();
				})
				.onError((e) -> clusterUi.getDialogHost()
						.showError(
								ButtonFactory.windowOf(parent),
								Messages.translate("Error getting topic details"), e.getMessage(), e
						))
				.onSuccess((tp) -> {
					topic = tp;
					topicProperty.set(tp);
					// setAll replaces the list's contents in place, so anything bound to
					// partitionsProperty sees the new partitions without rebinding.
					partitions.setAll(tp.getPartitions().values());
					partitionCount.set(tp.getPartitions().size());
					clusterUi.getDialogHost().showMessage(Messages.translate("Found %0 partitions", partitionCount.get()));
					// The replica count is read only from the partition stored under key 0 of the
					// partitions map.
					replicaCount.set(tp.getPartitions().get(0).getReplicas().size());
					segmentCount.set(tp.getSegmentCount());
					minInSyncReplicas.set(tp.getMinInSyncReplicas());
					replicationFactor.set(tp.getReplicationFactor());
					// The total is counted over all partitions by OffsetUtils.countMessages, the
					// same helper the partition table uses for each row.
					long l = OffsetUtils.countMessages(tp.getPartitions().values());
					totalMessages.set(l);
				});
		// The parent view is masked with the message while the request runs.
		clusterUi.getMaskerService().runMasked(parent, "Retrieving topic details...", request, true);
	}

	public final IntegerProperty replicaCountProperty() {
		return replicaCount;
	}

	public final IntegerProperty segmentCountProperty() {
		return segmentCount;
	}

	public final IntegerProperty partitionCountProperty() {
		return partitionCount;
	}

	public final StringBinding summaryBinding() {
		return summaryBinding;
	}

	public final LongProperty totalMessagesProperty() {
		return totalMessages;
	}

	public final ListProperty<PartitionInfo3> partitionsProperty() {
		return partitions;
	}
}
