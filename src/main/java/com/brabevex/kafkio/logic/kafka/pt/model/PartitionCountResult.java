/*
 * Immutable pair of a topic's name and its partition count.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** The partition count a topic has after an update. */
@Value
public class PartitionCountResult {
    String topicName;
    int partitionCount;
}
