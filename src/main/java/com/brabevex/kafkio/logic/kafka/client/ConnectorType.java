/*
 * Gives each connector kind a fixed lowercase name, stored at construction and read back through
 * getValue without change.
 */
package com.brabevex.kafkio.logic.kafka.client;

/** Whether a connector reads into Kafka (source) or writes out of it (sink). */
public enum ConnectorType {
    SOURCE("source"),
    SINK("sink");

    private final String value;

    ConnectorType(String value) {
        this.value = value;
    }

    /** The name Kafka Connect uses, e.g. "source". */
    public String getValue() {
        return value;
    }
}
