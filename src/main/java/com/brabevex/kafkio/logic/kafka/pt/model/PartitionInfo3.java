/*
 * Immutable, builder-made partition record; the id is a primitive int, so unlike the other fields
 * it cannot be null.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * One partition of a topic: its leader, replicas and offset range. Partition pickers use id -1 for
 * "all partitions".
 */
@Value
@Builder
public class PartitionInfo3 {
    int id;
    Integer leader;
    Long firstOffset;
    Long nextOffset;
    List<ReplicaInfo> replicas;
}
