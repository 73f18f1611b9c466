/*
 * Keeps six JavaFX properties that describe the selected consumer group in step with a shared
 * selection holder. When the selection changes to a present group, the listener set up in the
 * constructor maps it through ConsumerGroupMapper into a description. It then copies the state,
 * member count, coordinator id, number of distinct topics, generation and total lag into the
 * properties, which views read through the accessor methods. A field the description lacks becomes
 * "N/A" for the status or -1 for a number.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.overview;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupDTO;

import ct.kafka.mapping.ConsumerGroupMapper;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerOverviewProperties extends BaseViewModel {
    private static final Logger log = LoggerFactory.getLogger(ConsumerOverviewProperties.class);

    private final ObservableHolder<ConsumerGroup> selection;

    // --- UI-bound properties ---
    private final StringProperty status = new SimpleStringProperty("unknown");
    /**
     * -1 marks each numeric property as unset, both before any group is selected and when the
     * description lacks that field; only the status uses text ("unknown") for the unset case.
     */
    private final IntegerProperty memberCount = new SimpleIntegerProperty(-1);
    private final IntegerProperty coordinatorId = new SimpleIntegerProperty(-1);
    private final IntegerProperty topicCount = new SimpleIntegerProperty(-1);
    private final IntegerProperty generation = new SimpleIntegerProperty(-1);
    private final LongProperty lag = new SimpleLongProperty(-1);

    public ConsumerOverviewProperties(ObservableHolder<ConsumerGroup> selection) {
        this.selection = selection;

        // Listen for changes in the selected consumer group
        this.selection.addListener((obs, oldVal, newVal) -> {
            // A null or empty new value is ignored, so clearing the selection leaves the previous
            // group's figures on screen rather than restoring the defaults.
            if (newVal != null && newVal.isPresent()) {
                ConsumerGroup consumer = newVal.get();
                ConsumerGroupDTO description = ConsumerGroupMapper.toGroupDescriptionWithOffsets(consumer);
                // A null state becomes "N/A", which differs from the initial "unknown". This lets
                // a view tell "no group selected yet" apart from "group without a state".
                status.setValue(description.getState() != null ? description.getState().getValue() : "N/A");

                memberCount.setValue(description.getMembersCount() != null ? description.getMembersCount() : -1);

                coordinatorId.setValue(description.getCoordinatorId() != null ? description.getCoordinatorId() : -1);

                // Counts distinct topic names across the partition entries, so entries for topics
                // a, a and b give 2. The stream's long count is cast down to int for the property.
                topicCount.setValue(description.getPartitions() != null
                        ? (int) description.getPartitions().stream().map(p -> p.getTopic()).distinct().count() : -1);

                generation.setValue(description.getGeneration() != null ? description.getGeneration().getNumber() : -1);

                // The total lag is stored as a long, and -1 here means the description had no
                // total, not that the lag is zero.
                lag.setValue(description.getTotalLag() != null ? description.getTotalLag() : -1);
            }
        });
    }

    // --- Property getters ---
    public final StringProperty statusProperty() {
        return status;
    }

    public final IntegerProperty memberCountProperty() {
        return memberCount;
    }

    public final IntegerProperty coordinatorIdProperty() {
        return coordinatorId;
    }

    public final IntegerProperty topicCountProperty() {
        return topicCount;
    }

    public final IntegerProperty generationProperty() {
        return generation;
    }

    public final LongProperty lagProperty() {
        return lag;
    }
}
