/*
 * Builds the rows of the consumer topics table from the shared consumer group selection. On each
 * change to a present group, the listener maps the group to a description and groups its partition
 * entries by topic, one ConsumerTopicRow per topic. Each row collects the lag and partition info
 * of every entry for its topic. The listener then swaps the whole row list in one step, and
 * topicRowsProperty exposes that list for a table to show.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.ConsumerTopicRow;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.kafka.mapping.ConsumerGroupMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerTopicsModel extends BaseViewModel {
    private static final Logger log = LoggerFactory.getLogger(ConsumerTopicsModel.class);

    private final ListProperty<String> topicNames = new SimpleListProperty<>();
    private final ClusterContext clusterContext;
    private final KafkIoServices context;
    private final StringProperty filterText = new SimpleStringProperty();
    /**
     * The property is backed by an observable array list from the start, so setAll can replace its
     * contents in place and bound views receive a single change.
     */
    private final ListProperty<ConsumerTopicRow> topicRows =
            new SimpleListProperty<>(FXCollections.observableArrayList());

    public ConsumerTopicsModel(ClusterContext clusterContext, KafkIoServices context, ObservableHolder<ConsumerGroup> selection) {
        // context must not be null, or the constructor throws NullPointerException at once;
        // clusterContext is stored without a check.
        this.context = Objects.requireNonNull(context);
        this.clusterContext = clusterContext;

        selection.addListener((obs, oldVal, newVal) -> {
            //If nothing is selected, we have nothing to process
            if (newVal == null || !newVal.isPresent()) {
                // A cleared selection returns early, so the previous group's rows stay visible.
                return;
            }

            //We know that a consumer group is selected now
            ConsumerGroup selectedConsumer = newVal.get();
            ConsumerGroupDTO groupDescription = ConsumerGroupMapper.toGroupDescriptionWithOffsets(selectedConsumer);

            Map<String, ConsumerTopicRow> rows;

            if (groupDescription.getPartitions() != null) {
                // Because this is a HashMap, the row order after conversion does not follow the
                // partition order; any ordering is left to the table's sorting.
                rows = new HashMap<>();

                groupDescription.getPartitions().forEach(partitionInfo -> {
                    String topicName = partitionInfo.getTopic();

                    // The first entry for a topic creates that topic's row, tagged with the
                    // selected group's id. Later entries for the same topic reuse the row.
                    if (!rows.containsKey(topicName)) {
                        rows.put(topicName, new ConsumerTopicRow(selectedConsumer.getGroupId(), topicName));
                    }

                    ConsumerTopicRow row = rows.get(topicName);
                    // Each partition's lag and the partition itself go to its topic's row, so the
                    // row sums up every partition of that topic for the group.
                    row.addLag(partitionInfo.getLag());
                    row.addPartition(partitionInfo);
                });
            } else {
                rows = null;
            }

            // A description without a partition list yields an empty list, which clears the table
            // instead of leaving stale rows.
            ArrayList<ConsumerTopicRow> consumerTopicRows = rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());

            // setAll replaces every row at once.
            topicRows.setAll(consumerTopicRows);
        });
    }

    public final ListProperty<ConsumerTopicRow> topicRowsProperty() {
        return topicRows;
    }
}
