/*
 * An immutable name and value pair, tagged with Kafka's config source and its read-only flag.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

import org.apache.kafka.clients.admin.ConfigEntry;

/** One setting of a broker. */
@Value
public class BrokerConfigDTO {
    String name;
    String value;
    ConfigEntry.ConfigSource source;
    boolean readOnly;
}
