/*
 * An immutable config entry; from copies the name, value, source and read-only flag out of Kafka's
 * ConfigEntry.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

import org.apache.kafka.clients.admin.ConfigEntry;

/** One configuration entry of a topic. */
@Value
public class ClusterRef {
    String name;
    String value;
    ConfigEntry.ConfigSource source;
    boolean readOnly;

    public ClusterRef(String name, String value, ConfigEntry.ConfigSource source, boolean readOnly) {
        this.name = name;
        this.value = value;
        this.source = source;
        this.readOnly = readOnly;
    }

    /**
     * The entry must be non-null, because all four of its accessors are called.
     */
    public static ClusterRef from(ConfigEntry entry) {
        return new ClusterRef(entry.name(), entry.value(), entry.source(), entry.isReadOnly());
    }
}
