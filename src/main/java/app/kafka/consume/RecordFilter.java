package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.PhaseInfo;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import app.decode.ClusterSource;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.utils.Bytes;

import reactor.core.publisher.FluxSink;

/**
 * Filters polled records and emits the matching ones as {@link ConsumedRecord} events
 * through the provided {@link FluxSink}. Each record is decoded via {@link ClusterSource},
 * tested against a user-supplied {@link Predicate}, and optionally subject to a record-count limit.
 */
@Slf4j
@RequiredArgsConstructor
class RecordFilter {

    private final ProgressTracker progressTracker = new ProgressTracker();
    /**
     * Counts emitted records across all emitFiltered calls on this instance and is never reset.
     */
    private long emittedCount = 0;
    private final ClusterSource recordMapper;
    private final Predicate<DecodedRecord> predicate;
    private final boolean ascending;
    /**
     * null means no limit.
     */
    @Nullable
    private final Integer limit;

    /**
     * Returns true if a record limit is configured and the number of emitted records has reached it.
     */
    final boolean isLimitReached() {
        return limit != null && emittedCount >= limit;
    }

    /**
     * Groups the given records by partition, sorts each partition by offset, merges them across
     * partitions sorted by timestamp (forward or backward depending on the configured direction),
     * decodes each record and emits the ones passing the filter to the sink. Records whose filter
     * fails with an error are counted but not emitted.
     *
     * @param sink     the Flux sink to emit {@link ConsumedRecord} events into
     * @param records  source records, possibly spanning multiple partitions
     * @param callback optional listener notified for each record whose filter was applied without error
     */
    final void emitFiltered(final FluxSink<ConsumedRecord> sink, final Iterable<ConsumerRecord<Bytes, Bytes>> records,
                            @Nullable final ConsumeCallbacks.ConsumeListener callback) {
        // Descending walks reverse offset order, so the highest offset in each partition comes
        // first.
        Comparator<ConsumerRecord<Bytes, Bytes>> orderedByOffset = ascending
              ? Comparator.comparingLong(ConsumerRecord::offset)
              : Comparator.<ConsumerRecord<Bytes, Bytes>>comparingLong(ConsumerRecord::offset).reversed();

        // TreeMap keeps the partitions in ascending partition number for the merge.
        final Map<Integer, List<ConsumerRecord<Bytes, Bytes>>> recordsSortedByPartition = Streams.stream(records)
              .collect(Collectors.groupingBy(
                    ConsumerRecord::partition,
                    TreeMap::new,
                    Collectors.collectingAndThen(
                          Collectors.toList(),
                          lst -> lst.stream().sorted(orderedByOffset).toList()
                    )
              ));

        Comparator<ConsumerRecord<Bytes, Bytes>> orderedByTimestamp =
              ascending ? Comparator.comparing(ConsumerRecord::timestamp) : Comparator.<ConsumerRecord<Bytes, Bytes>>comparingLong(ConsumerRecord::timestamp).reversed();

        // mergeSorted keeps taking the head of the per-partition lists by timestamp. Offset order
        // inside each partition is kept while partitions interleave by time.
        final Iterable<ConsumerRecord<Bytes, Bytes>> mergedRecords = Iterables.mergeSorted(recordsSortedByPartition.values(), orderedByTimestamp);

        mergedRecords.forEach(
              record -> {
                  // Returning skips only this record. The rest are still visited, but each returns
                  // here once the limit is reached or the sink is cancelled.
                  if (isLimitReached() || sink.isCancelled()) {
                      return;
                  }
                  // Decoding is outside the try, so a decode failure propagates out of
                  // emitFiltered and stops the batch.
                  DecodedRecord decodedRecord = recordMapper.decode(record);

                  try {
                      if (predicate.test(decodedRecord)) {
                          final ConsumedRecord consumedRecord = new ConsumedRecord()
                                .type(ConsumedRecord.EventType.MESSAGE)
                                .message(decodedRecord);
                          sink.next(consumedRecord);
                          emittedCount += 1;
                      }
                      // Runs for every record whose predicate ran without throwing, whether or not
                      // it matched.
                      if (callback != null) {
                          callback.onConsumed(record.topic(), record.partition(), record.offset());
                      }
                  } catch (Exception ex) {
                      // A failure bumps the tracker's pollCount, so the pollCount in progress
                      // events includes these failures.
                      progressTracker.incrementPollCount();
                      log.trace("Error applying filter for message {}", decodedRecord);
                  }
              }
        );

    }

    /**
     * Emits a cumulative progress update for a single poll batch and advances counters.
     */
    final void emitProgress(final FluxSink<ConsumedRecord> sink, final PollBatch batch) {
        // A cancelled sink gets no event, and this batch's totals are not added either.
        if (sink.isCancelled()) {
            return;
        }
        progressTracker.emitProgress(sink, batch);
    }

    /**
     * Emits a final "done" progress update indicating that iteration is complete.
     */
    final void emitDone(final FluxSink<ConsumedRecord> sink, @Nullable final ConsumeCallbacks.ConsumeListener callback) {
        if (sink.isCancelled()) {
            return;
        }
        progressTracker.emitDone(sink, callback);
    }

    /**
     * Emits a phase-label event unless the sink is cancelled.
     */
    static void emitPhase(final FluxSink<ConsumedRecord> sink, final String label) {
        if (sink.isCancelled()) {
            return;
        }
        sink.next(new ConsumedRecord().type(ConsumedRecord.EventType.PHASE).phase(new PhaseInfo().label(label)));
    }
}
