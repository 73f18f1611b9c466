/*
 * Immutable once built; KafkaConsumerClient reads only its name, as the key or value format.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import ct.serde.SerializerDescriptor;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** A key or value (de)serializer the browse and produce screens offer, with its parameters. */
@Value
@Builder
public class DeserializerOption {
    String name;
    String label;
    boolean isDefault;
    List<SerializerDescriptor> descriptors;
}
