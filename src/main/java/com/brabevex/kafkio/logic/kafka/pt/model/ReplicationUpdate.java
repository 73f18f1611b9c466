/*
 * Immutable, builder-made holder of the requested replication factor.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Builder;
import lombok.Value;

/** The new replication factor of a topic. */
@Value
@Builder
public class ReplicationUpdate {
    Integer replicationFactor;
}
