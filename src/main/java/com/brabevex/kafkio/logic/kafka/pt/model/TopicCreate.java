/*
 * Immutable, builder-made creation request: name, partition count, replication factor and config
 * overrides.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** A topic to create. */
@Value
@Builder
public class TopicCreate {
    String name;
    Integer partitions;
    Integer replicationFactor;
    Map<String, String> configs;
}
