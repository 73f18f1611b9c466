/*
 * Immutable row of one subject version; the version is text and the schema kind an enum.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** One subject version as the schema tables show it. */
@Value
public class SchemaSubjectDTO {
    String subject;
    Integer id;
    String version;
    SchemaType schemaType;
    String compatibilityLevel;
    String schema;
}
