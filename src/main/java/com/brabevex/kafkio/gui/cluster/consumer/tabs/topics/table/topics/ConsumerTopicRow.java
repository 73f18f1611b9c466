/*
 * Collects, for one group and topic, the partitions read and a running total of their lag, filled
 * one call at a time by the code that builds the rows.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics;

import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;

import java.util.ArrayList;

import lombok.Getter;

/**
 * One topic a consumer group reads: its partitions and their summed lag (partitions without a known
 * lag add nothing).
 */
@Getter
public class ConsumerTopicRow {

    private final String groupId;
    private final String topic;
    /**
     * The getter returns this list itself, so the caller's changes affect the row directly.
     */
    private final ArrayList<PartitionInfo2> partitions = new ArrayList<>();
    /**
     * Starts at 0, so a topic whose partitions all have an unknown lag shows 0, not empty.
     */
    private Long lag = 0L;

    public ConsumerTopicRow(String groupId, String topic) {
        this.groupId = groupId;
        this.topic = topic;
    }

    /**
     * Adding 5, then null, then 7 gives a lag of 12; the null is skipped rather than unboxed.
     */
    public void addLag(Long partitionLag) {
        if (partitionLag != null) {
            lag += partitionLag;
        }
    }

    public void addPartition(PartitionInfo2 partition) {
        partitions.add(partition);
    }
}
