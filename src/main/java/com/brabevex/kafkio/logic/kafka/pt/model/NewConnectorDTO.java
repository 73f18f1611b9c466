/*
 * An immutable name-and-config pair, built through the Lombok builder.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** Body of a create-connector request. */
@Value
@Builder
public class NewConnectorDTO {
    String name;
    Map<String, Object> config;
}
