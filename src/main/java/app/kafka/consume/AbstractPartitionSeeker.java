/*
 * Drives one page of a topic read on a single consumer: accept opens the consumer, readPage
 * resolves the partitions and their start offsets, then either tails from those offsets or
 * repeatedly asks the subclass's computeSeeks for the next windows and reads each window in full.
 * Start offsets come from the seek mode and each partition's begin and end offsets, overridden by
 * positions the listener kept from an earlier page. Completion passes the listener only when
 * windows remain, so the caller gets a cursor for a next page.
 */
package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.exception.TopicNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.utils.Bytes;

import reactor.core.publisher.FluxSink;

/**
 * Reads a page of a topic: works out where each partition starts for the seek mode (or where the
 * previous page stopped), then reads the seek windows the subclass computes until the record
 * limit is reached or no window is left. TAILING starts at the end and reads until cancelled.
 */
public abstract class AbstractPartitionSeeker extends AbstractRecordSink {

    /**
     * Called once per accept, so each page uses a fresh consumer that is closed when the page
     * ends.
     */
    private final Supplier<SingleTopicConsumer> consumerFactory;
    private final ConsumerOptions options;
    private final ConsumeCallbacks.ConsumeListener listener;
    /** The number of offsets one round of seek windows spans over all partitions. */
    protected final int batchSize;

    protected AbstractPartitionSeeker(final Supplier<SingleTopicConsumer> consumerFactory, final ConsumerOptions options, final int maxMessages,
                                      final RecordFilter filter, final PollConfig pollConfig, final ConsumeCallbacks.ConsumeListener listener) {
        super(filter, pollConfig);
        this.consumerFactory = consumerFactory;
        this.options = options;
        this.listener = listener;
        this.batchSize = maxMessages;
    }

    protected abstract TreeMap<TopicPartition, PartitionOffsetRange> computeSeeks(
          TreeMap<TopicPartition, PartitionOffsetRange> previousOffsets, SeekContext context);

    @Override
    public final void accept(final FluxSink<ConsumedRecord> sink) {
        // Any failure, including TopicNotFoundException and a failure while closing the consumer,
        // reaches the subscriber through sink.error rather than being thrown.
        try (SingleTopicConsumer consumer = consumerFactory.get()) {
            try {
                readPage(sink, consumer);
            } catch (final InterruptException e) {
                // cancelled while polling: clear the flag so that the consumer closes cleanly
                Thread.interrupted();
            }
        } catch (final Exception e) {
            sink.error(e);
        }
    }

    private void readPage(final FluxSink<ConsumedRecord> sink, final SingleTopicConsumer consumer) {
        final String topic = options.getTopic();
        // Without chosen partitions every partition of the topic is read; partitionsFor returning
        // none is taken to mean the topic is missing.
        final List<TopicPartition> partitions = options.getPartitions() == null || options.getPartitions().isEmpty()
              ? consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).toList()
              : options.getPartitions().stream().map(p -> new TopicPartition(topic, p.getId())).toList();
        if (partitions.isEmpty()) {
            throw new TopicNotFoundException("Topic " + topic + " does not exist");
        }
        final PartitionLagTracker tracker = new PartitionLagTracker(consumer, partitions);
        final SeekContext context = new SeekContext(initialOffsets(consumer, tracker), tracker.getBeginOffsets(), tracker.getEndOffsets());
        if (options.getMode() == SearchType.TAILING) {
            tail(sink, consumer, context);
            return;
        }
        // Ordered by partition number alone, which suffices because all partitions belong to one
        // topic; each computeSeeks call gets the previous round's windows to derive the next.
        TreeMap<TopicPartition, PartitionOffsetRange> windows = new TreeMap<>(Comparator.comparingInt(TopicPartition::partition));
        boolean exhausted = false;
        // Stops when the sink is cancelled, the record limit is reached, or computeSeeks returns
        // no window; only the last case counts as exhausted and drops the cursor.
        while (!sink.isCancelled() && !isLimitReached()) {
            windows = computeSeeks(windows, context);
            if (windows.isEmpty()) {
                exhausted = true;
                break;
            }
            emitRecords(sink, read(sink, consumer, windows), listener);
        }
        // No listener means no cursor: the read has no next page.
        emitCompletion(sink, exhausted ? null : listener);
    }

    private Map<TopicPartition, Long> initialOffsets(final SingleTopicConsumer consumer, final PartitionLagTracker tracker) {
        final Map<TopicPartition, Long> begin = tracker.getBeginOffsets();
        final Map<TopicPartition, Long> end = tracker.getEndOffsets();
        final SearchType mode = options.getMode();
        // Offsets for a time are looked up only in the two timestamp modes, in one call for all
        // partitions, using the position as the timestamp.
        final Map<TopicPartition, OffsetAndTimestamp> byTime = mode == SearchType.FROM_TIMESTAMP || mode == SearchType.TO_TIMESTAMP
              ? consumer.offsetsForTimes(end.keySet().stream().collect(Collectors.toMap(tp -> tp, _ -> options.getPosition())))
              : Map.of();
        final Map<TopicPartition, Long> initial = new HashMap<>();
        end.forEach((tp, last) -> {
            final long first = begin.get(tp);
            // E.g. with begin 10 and end 50, FROM_OFFSET with position 5 starts at 10 and with 70
            // at 50; TO_OFFSET with position 20 gives 21, because windows exclude their end.
            initial.put(tp, switch (mode) {
                case EARLIEST -> first;
                case LATEST, TAILING -> last;
                case FROM_OFFSET -> Math.max(first, Math.min(options.getPosition(), last));
                // the given offset is read too
                case TO_OFFSET -> Math.max(first, Math.min(options.getPosition() + 1, last));
                // a partition without records at or after the time starts (or stops) at its end
                case FROM_TIMESTAMP, TO_TIMESTAMP -> byTime.get(tp) == null ? last : byTime.get(tp).offset();
            });
        });
        // a next page goes on where the previous one stopped
        listener.getPositions().forEach((tp, position) -> initial.computeIfPresent(tp, (_, _) -> position));
        // computeIfPresent above ignores stored positions for partitions that are not part of this
        // read.
        return initial;
    }

    /** Reads every window to its end and returns the records inside the windows. */
    private List<ConsumerRecord<Bytes, Bytes>> read(final FluxSink<ConsumedRecord> sink, final SingleTopicConsumer consumer,
                                                    final TreeMap<TopicPartition, PartitionOffsetRange> windows) {
        // Only window partitions are assigned, so a poll returns nothing from partitions that have
        // no window this round.
        consumer.assign(windows.keySet());
        windows.forEach((tp, range) -> consumer.seek(tp, range.start()));
        final List<ConsumerRecord<Bytes, Bytes>> records = new ArrayList<>();
        final Set<TopicPartition> open = new HashSet<>(windows.keySet());
        while (!open.isEmpty() && !sink.isCancelled()) {
            for (final ConsumerRecord<Bytes, Bytes> record : pollAndEmit(sink, consumer).records()) {
                // A poll can return records at or past a window's end; only offsets below the end
                // are kept.
                if (record.offset() < windows.get(new TopicPartition(record.topic(), record.partition())).end()) {
                    records.add(record);
                }
            }
            // A partition is done once its position reaches the window end; cancellation also ends
            // the loop, returning what was gathered so far.
            open.removeIf(tp -> consumer.position(tp) >= windows.get(tp).end());
        }
        return records;
    }

    private void tail(final FluxSink<ConsumedRecord> sink, final SingleTopicConsumer consumer, final SeekContext context) {
        // In TAILING the start is the end offset unless an earlier page left a position, and
        // polling continues until the sink is cancelled.
        consumer.assign(context.initialOffsets().keySet());
        context.initialOffsets().forEach(consumer::seek);
        while (!sink.isCancelled()) {
            emitRecords(sink, pollAndEmit(sink, consumer).records(), listener);
        }
        // Tailing never yields a cursor, so completion is sent without a listener.
        emitCompletion(sink, null);
    }
}
