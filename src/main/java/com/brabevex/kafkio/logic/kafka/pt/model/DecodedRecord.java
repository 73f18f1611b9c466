/*
 * Everything one message row needs, immutable once built. @Value gives getters only, such as
 * getKeyString, getValueString and getHeaders, which the filter predicate in KafkaConsumerClient
 * reads.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.apache.kafka.common.record.TimestampType;

/**
 * A consumed record as shown: key and value as text and as raw bytes, with the deserializer
 * ("serde") that made each text and what it found ("type", "schemaId" in the metadata).
 */
@Value
@Builder
public class DecodedRecord {
    Integer partition;
    Long offset;
    OffsetDateTime timestamp;
    TimestampType timestampType;
    String keyString;
    String valueString;
    byte[] keyBytes;
    byte[] valueBytes;
    Map<String, String> headers;
    /**
     * keyMeta and valueMeta default to empty maps, so they are null only when the builder is
     * explicitly given null.
     */
    @Builder.Default
    Map<String, Object> keyMeta = Map.of();
    @Builder.Default
    Map<String, Object> valueMeta = Map.of();
    /** Length of the key and value text. */
    Long keySize;
    Long valueSize;
    /** Length of the key and value bytes as stored in Kafka. */
    Long serializedKeySize;
    Long serializedValueSize;
    String keySerde;
    String valueSerde;
    Map<String, String> keyDeserializerParameters;
    Map<String, String> valueDeserializerParameters;
}
