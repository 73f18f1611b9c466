package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;

import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.utils.Bytes;

import reactor.core.publisher.FluxSink;

/**
 * Base class for consumers of a Reactor {@code FluxSink} that poll Kafka partitions and emit
 * matching records. Subclasses drive the iteration by calling the protected helpers.
 */
public abstract class AbstractRecordSink implements Consumer<FluxSink<ConsumedRecord>> {

    private final RecordFilter pollSource;
    private final PollConfig filterStage;

    protected AbstractRecordSink(final RecordFilter pollSource, final PollConfig filterStage) {
        this.pollSource = pollSource;
        this.filterStage = filterStage;
    }

    /**
     * Polls the consumer once with timeout and emits a cumulative progress update.
     */
    protected final PollBatch pollAndEmit(final FluxSink<ConsumedRecord> sink, final SingleTopicConsumer consumer) {
        // One poll bounded by pollTimeout. The progress event is emitted even for an empty batch,
        // and totals accumulate across calls.
        final PollBatch batch = consumer.pollTimed(filterStage.pollTimeout());
        pollSource.emitProgress(sink, batch);
        return batch;
    }

    /**
     * Returns true if the configured record-count limit has been reached.
     */
    protected final boolean isLimitReached() {
        // Delegates to the shared filter, so it counts records emitted by every earlier
        // emitRecords call.
        return pollSource.isLimitReached();
    }

    /**
     * Filters the given records and, if not limited, emits them as {@code MESSAGE} events.
     */
    protected final void emitRecords(final FluxSink<ConsumedRecord> sink, final Iterable<ConsumerRecord<Bytes, Bytes>> records, final ConsumeCallbacks.ConsumeListener callback) {
        pollSource.emitFiltered(sink, records, callback);
    }

    /**
     * Emits a {@code PHASE} event with the given phase label.
     */
    protected final void emitPhase(final FluxSink<ConsumedRecord> sink, final String phase) {
        RecordFilter.emitPhase(sink, phase);
    }

    /**
     * Emits the final {@code DONE} progress event and completes the sink.
     */
    protected final void emitCompletion(final FluxSink<ConsumedRecord> sink, final ConsumeCallbacks.ConsumeListener callback) {
        // emitDone skips its event when the sink is cancelled, but complete() is still called in
        // that case.
        pollSource.emitDone(sink, callback);
        sink.complete();
    }
}
