/*
 * Immutable pair of a topic's name and its replication factor.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** The replication factor a topic has after an update. */
@Value
public class ReplicationResult {
    String topicName;
    int replicationFactor;
}
