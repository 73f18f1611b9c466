/*
 * Immutable holder of the broker id of one replica.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** One replica of a partition. */
@Value
public class ReplicaInfo {
    int brokerId;
}
