package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ProgressInfo;

import reactor.core.publisher.FluxSink;

/**
 * Tracks cumulative progress statistics and emits {@code CONSUMING} and {@code DONE}
 * {@link ConsumedRecord} events on the sink.
 */
final class ProgressTracker {
    /**
     * These counters are totals over all batches so far; each event reports the totals, not the
     * latest batch.
     */
    private long bytesConsumed = 0L;
    private int recordsConsumed = 0;
    private long elapsedMillis = 0L;
    private int pollCount = 0;

    /**
     * Accumulates the supplied batch's byte/record/duration totals and emits a {@code CONSUMING}
     * progress event.
     */
    final void emitProgress(final FluxSink<ConsumedRecord> sink, final PollBatch batch) {
        bytesConsumed += batch.byteCount();
        recordsConsumed += batch.recordCount();
        // Only time spent inside poll is summed, not wall-clock time between polls.
        elapsedMillis += batch.elapsed().toMillis();
        final ConsumedRecord cr = new ConsumedRecord()
              .type(ConsumedRecord.EventType.CONSUMING)
              .progress(buildProgress());
        sink.next(cr);
    }

    /**
     * Called when applying the filter to a record fails.
     */
    final void incrementPollCount() {
        pollCount++;
    }

    /**
     * Emits a {@code DONE} progress event carrying the listener's result, if a listener is given.
     */
    final void emitDone(final FluxSink<ConsumedRecord> sink, final ConsumeCallbacks.ConsumeListener callback) {
        // completion is null when no listener is given; the progress totals are still attached.
        final ConsumedRecord cr = new ConsumedRecord()
              .type(ConsumedRecord.EventType.DONE)
              .completion(callback != null ? new CompletionInfo().result(callback.getResult()) : null)
              .progress(buildProgress());
        sink.next(cr);
    }

    private ProgressInfo buildProgress() {
        // This tracker always reports not cancelled; cancelled sinks are skipped by the caller
        // before any event is built.
        return new ProgressInfo()
              .bytesConsumed(bytesConsumed)
              .elapsedMillis(elapsedMillis)
              .cancelled(Boolean.FALSE)
              .pollCount(pollCount)
              .recordsConsumed(recordsConsumed);
    }
}
