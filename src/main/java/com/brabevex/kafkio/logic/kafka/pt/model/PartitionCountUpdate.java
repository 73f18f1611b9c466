/*
 * Immutable, builder-made holder of the requested partition count.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Builder;
import lombok.Value;

/** The new (larger) partition count of a topic. */
@Value
@Builder
public class PartitionCountUpdate {
    Integer partitionCount;
}
