/*
 * Bundles one poll's records with its duration and precomputed totals.
 */
package app.kafka.consume;

import java.time.Duration;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.utils.Bytes;

/**
 * The records of one poll, how long the poll took, and their count and stored key plus value size.
 */
public record PollBatch(ConsumerRecords<Bytes, Bytes> records, Duration elapsed, long byteCount, int recordCount) {

    public static PollBatch of(final ConsumerRecords<Bytes, Bytes> records, final Duration elapsed) {
        long bytes = 0;
        for (final ConsumerRecord<Bytes, Bytes> r : records) {
            // Kafka reports -1 for a null key or value.
            bytes += Math.max(0, r.serializedKeySize()) + Math.max(0, r.serializedValueSize());
        }
        return new PollBatch(records, elapsed, bytes, records.count());
    }
}
