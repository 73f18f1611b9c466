/*
 * Immutable, builder-made topic snapshot whose partitions map is keyed by partition id.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** A topic with its partitions (by id) and its configuration entries. */
@Value
@Builder
public class TopicInfo2 {
    String name;
    boolean internal;
    Map<Integer, PartitionInfo3> partitions;
    List<ClusterRef> configs;
    int replicationFactor;
    int minInSyncReplicas;
    int segmentCount;
    CleanupPolicy cleanupPolicy;

    /**
     * Counts the map's entries, so partitions must be non-null; an empty map gives 0.
     */
    public int getPartitionCount() {
        return partitions.size();
    }
}
