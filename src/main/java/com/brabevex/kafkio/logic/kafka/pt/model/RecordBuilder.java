/*
 * Mutable, Lombok-backed description of what to send; keyFor and valueFor are the hooks a send
 * asks once per record, which lets subclasses vary the text.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The record(s) to produce: partition (null lets Kafka pick), headers, and key and value text with
 * the serializer name ("type") and serializer parameters of each.
 */
@Getter
@Setter
public class RecordBuilder {
    private Integer partition;
    private Map<String, String> headers;
    private String keyType;
    private Map<String, Object> keyProperties;
    private String key;
    private String valueType;
    private Map<String, Object> valueProperties;
    private String value;

    /** The key text of the record at the given position (0-based) of a send. */
    public String keyFor(int index) {
        // The index is ignored here, so every record of a send gets the same key text.
        return key;
    }

    /** The value text of the record at the given position (0-based) of a send. */
    public String valueFor(int index) {
        // Likewise the same value text for every index.
        return value;
    }
}
