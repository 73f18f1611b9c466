/*
 * Immutable; the name alone identifies the Connect cluster.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** A Kafka Connect cluster configured for a Kafka cluster. */
@Value
public class ConnectDTO {
    String name;
}
