/*
 * Immutable. create is the static factory Lombok generates, and it takes the fields in declared
 * order: mode, topic, partitions, position, limit.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * What to read from a topic: the seek mode, the partitions (empty for all), the offset or epoch
 * millis the mode starts or ends at (null when the mode needs none) and the most records per page.
 */
@Value
@AllArgsConstructor(staticName = "create")
public class ConsumerOptions {
    SearchType mode;
    String topic;
    List<PartitionInfo3> partitions;
    Long position;
    Integer limit;
}
