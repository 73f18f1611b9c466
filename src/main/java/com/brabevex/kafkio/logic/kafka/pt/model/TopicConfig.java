/*
 * Immutable, builder-made map of configuration names to values.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** The full set of per-topic configuration overrides to apply. */
@Value
@Builder
public class TopicConfig {
    Map<String, String> configs;
}
