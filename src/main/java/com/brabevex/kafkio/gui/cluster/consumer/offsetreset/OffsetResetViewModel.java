/*
 * Holds the state of an offset reset for one consumer group and carries the reset out. The
 * constructor reads the group's partition offsets through the mapper and indexes them by topic.
 * The dialog then fills in topic, reset type, timestamp, selected partitions and per-partition
 * custom offsets. resetOffsets reads these values in a background task and calls the matching
 * wrapper-service method. On success it refreshes the consumer view and shows an info alert, and
 * on failure it shows an error.
 */
package com.brabevex.kafkio.gui.cluster.consumer.offsetreset;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;
import com.brabevex.kafkio.logic.kafka.pt.model.ResetType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.kafka.mapping.ConsumerGroupMapper;
import app.consumergroup.tasks.RefreshConsumerView;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffsetResetViewModel extends BaseViewModel {

	private static final Logger log = LoggerFactory.getLogger(OffsetResetViewModel.class);

	@Getter
	private final StringProperty topic = new SimpleStringProperty();
	@Getter
	private final ObjectProperty<ResetType> resetType = new SimpleObjectProperty<>();
	@Getter
	private final ObjectProperty<LocalDateTime> resetTimestamp = new SimpleObjectProperty<>();
	@Getter
	private final List<PartitionInfo2> selectedPartitions = new ArrayList<>();
	private final Map<String, List<PartitionInfo2>> partitionsByTopic = FXCollections.observableHashMap();
	private final StringProperty searchText = new SimpleStringProperty("");
	private final ObservableList<String> topics = FXCollections.observableArrayList();
	/**
	 * Keyed by partition number. Every entry is sent in an OFFSET reset, whether or not its
	 * partition is selected.
	 */
	private final Map<Integer, StringProperty> customOffsets = new HashMap<>();

	private final ConsumerGroup consumerGroup;
	private final ClusterContext clusterContext;
	private final KafkIoServices services;

	private CompositeValidator validator;

	public OffsetResetViewModel(
			KafkIoServices services,
			final ClusterContext clusterContext,
			ConsumerGroup consumerGroup
	) {
		this.services = Objects.requireNonNull(services);
		this.clusterContext = clusterContext;
		this.consumerGroup = consumerGroup;

		var groupDescr = ConsumerGroupMapper.toGroupDescriptionWithOffsets(this.consumerGroup);

		// The set collapses the topic name repeated for each partition, but its iteration order,
		// and therefore the order of topics, is not defined.
		Set<String> topicsSet = new HashSet<>();
		groupDescr.getPartitions().forEach(p -> {
			String topicName = p.getTopic();
			partitionsByTopic.computeIfAbsent(topicName, k -> new ArrayList<>());
			partitionsByTopic.get(topicName).add(p);
			topicsSet.add(topicName);
		});
		topics.addAll(topicsSet);

		validator = new CompositeValidator();
	}

	public final void resetOffsets(Region root) {
		final String group = consumerGroup.getGroupId();
		// The properties are read when the task runs, not when resetOffsets is called.
		var task = BackgroundTask.of(() -> {
			var resetType = this.resetType.get();
			var topic = this.topic.get();
			var partitions = selectedPartitions.stream().map(PartitionInfo2::getPartition).toList();
			// An empty selection is passed to the latest, earliest and timestamp resets as null,
			// not as an empty list.
			if (partitions.isEmpty()) {
				partitions = null;
			}

			return switch (resetType) {
				case OFFSET -> {
					Map<Integer, Long> customOffsetsMap = new HashMap<>();
					// Each text is parsed with Long.valueOf, so blank, unset or non-numeric text
					// throws NumberFormatException inside the task.
					customOffsets.forEach((k, v) -> customOffsetsMap.put(k, Long.valueOf(v.getValue())));
					yield services.getKafkaWrapperService()
							.tweakOffsets(clusterContext, group, topic, customOffsetsMap).throwIfFailed().getValue();
				}
				case LATEST -> services.getKafkaWrapperService()
						.resetToLatestOffsets(clusterContext, group, topic, partitions).throwIfFailed().getValue();

				case EARLIEST -> services.getKafkaWrapperService()
						.resetToEarliestOffsets(clusterContext, group, topic, partitions).throwIfFailed().getValue();
				case TIMESTAMP -> services.getKafkaWrapperService()
						.resetOffsetsToTimestamp(clusterContext, group, topic, partitions,
							resetTimestamp.get().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()).throwIfFailed().getValue();
			};
		}).onFailure(e -> {
					services.getAlertService().showError(ButtonFactory.getWindow(root),
					Messages.get("Error updating offsets"), e.getMessage(), e);
				})
				.onSuccess(b -> {
					// refresh
					var consumerView = new RefreshConsumerView(services, clusterContext, group);
					consumerView.refresh(root);
					services.getAlertService().showInfo(ButtonFactory.getWindow(root),
					"Offsets updated", "The offsets were successfully updated!");
				});

		services.getMaskerService().runMasked(root, "Updating offsets...", task, true);
	}

	public final ObservableList<String> getTopics() {
		return topics;
	}

	public final List<PartitionInfo2> getPartitionsForTopic(final String topic) {
		// Returns the stored list itself, or null for a topic that has no partitions in this
		// group.
		return partitionsByTopic.get(topic);
	}

	public final void clearCustomOffsets() {
		// Entries persist until cleared, and all of them go into the next OFFSET reset.
		customOffsets.clear();
	}

	public final StringProperty addCustomOffset(final Integer partition) {
		// Replaces any earlier property for the same partition along with its text. The returned
		// property is the one read at reset time.
		customOffsets.put(partition, new SimpleStringProperty());
		return customOffsets.get(partition);
	}
}
