/*
 * Logs at trace level the partition and offset of each decoded record, together with the consumer
 * options.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import lombok.extern.slf4j.Slf4j;

/**
 * Traces each record a search or stream hands to the messages table.
 */
@Slf4j
public final class MessageHelper {

  private MessageHelper() {
  }

  public static void track(final DecodedRecord record, final ConsumerOptions options) {
    // The level check skips the record getters when tracing is off; a null record is ignored.
    if (log.isTraceEnabled() && record != null) {
      log.trace("Received partition {} offset {} ({})", record.getPartition(), record.getOffset(), options);
    }
  }
}
