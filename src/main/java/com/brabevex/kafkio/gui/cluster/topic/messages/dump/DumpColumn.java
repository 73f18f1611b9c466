/*
 * Defines each dump column's header label and how its value is read from a DecodedRecord;
 * extract() turns that value into text.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import java.util.function.Function;

/**
 * A column of the dump file: its header label and how it is read from a record.
 */
public enum DumpColumn {
  TIMESTAMP_TYPE("timestampType", DecodedRecord::getTimestampType),
  /**
   * Writes epoch milliseconds, whereas TIMESTAMP_ISO writes the timestamp object's own string
   * form.
   */
  TIMESTAMP_MILLIS("timestamp", r -> r.getTimestamp().toInstant().toEpochMilli()),
  TIMESTAMP_ISO("timestampIso", DecodedRecord::getTimestamp),
  OFFSET("offset", DecodedRecord::getOffset),
  PARTITION("partition", DecodedRecord::getPartition),
  /**
   * Reads the "schemaId" entry of the key metadata; VALUE_SCHEMA_ID does the same for the value
   * metadata.
   */
  KEY_SCHEMA_ID("keySchemaId", r -> r.getKeyMeta().get("schemaId")),
  KEY("key", DecodedRecord::getKeyString),
  VALUE_SCHEMA_ID("valueSchemaId", r -> r.getValueMeta().get("schemaId")),
  VALUE("value", DecodedRecord::getValueString),
  HEADERS("headers", DecodedRecord::getHeaders);

  private final String value;
  private final Function<DecodedRecord, Object> extractor;

  DumpColumn(String value, Function<DecodedRecord, Object> extractor) {
    this.value = value;
    this.extractor = extractor;
  }

  /** The header label. */
  public String getValue() {
    return value;
  }

  public String extract(DecodedRecord record) {
    // Because of String.valueOf, a null value is written as the text "null" rather than failing.
    return String.valueOf(extractor.apply(record));
  }
}
