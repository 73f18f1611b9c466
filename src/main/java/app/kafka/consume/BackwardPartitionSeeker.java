package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import app.decode.ClusterSource;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;

/**
 * Partition seeker that walks backward by offset within each assigned partition.
 * Seeks are issued in descending offset-window chunks.
 */
@SuppressWarnings("UnstableApiUsage")
public final class BackwardPartitionSeeker extends AbstractPartitionSeeker {

    /**
     * @param consumerFactory  produces a {@link SingleTopicConsumer}
     * @param options          consumer configuration options
     * @param maxMessages      record count, also used as the emit limit of the record filter
     * @param clusterContext   decodes records for filtering
     * @param userFilter       predicate that decoded records must satisfy to be emitted
     * @param filterStage      poll settings
     * @param consumeCallbacks optional listener notified of consumed records
     */
    public BackwardPartitionSeeker(final Supplier<SingleTopicConsumer> consumerFactory, final ConsumerOptions options, final int maxMessages,
                                   final ClusterSource clusterContext, final Predicate<DecodedRecord> userFilter,
                                   final PollConfig filterStage, final ConsumeCallbacks.ConsumeListener consumeCallbacks) {
        // false selects descending offset and timestamp order in the filter, matching the backward
        // walk.
        super(consumerFactory, options, maxMessages, new RecordFilter(clusterContext, userFilter, false, maxMessages), filterStage, consumeCallbacks);
    }

    /**
     * Computes the next backward seek windows.
     * <p>
     * When no prior windows exist, each partition's initial offset is the upper bound; otherwise the
     * upper bound is the previous window's start.
     */
    @Override
    protected final TreeMap<TopicPartition, PartitionOffsetRange> computeSeeks(
          final TreeMap<TopicPartition, PartitionOffsetRange> previousOffsets, final SeekContext context) {
        // Keys compare by partition number only, which relies on every partition belonging to one
        // topic.
        final TreeMap<TopicPartition, Long> seekOffsetByPartition = new TreeMap<>(Comparator.comparingInt(TopicPartition::partition));
        if (previousOffsets.isEmpty()) {
            seekOffsetByPartition.putAll(context.initialOffsets());
        } else {
            seekOffsetByPartition.putAll(previousOffsets.entrySet().stream()
                  .collect(
                        Collectors.toMap(Map.Entry::getKey, e -> e.getValue().start()
                        )));
        }

        // Spreads batchSize evenly, rounding up: 100 over 3 partitions gives 34 offsets per
        // partition.
        final int perPartitionOffsetCount = (int) Math.ceil((double) batchSize / seekOffsetByPartition.size());

        final TreeMap<TopicPartition, PartitionOffsetRange> result = new TreeMap<>(Comparator.comparingInt(TopicPartition::partition));
        seekOffsetByPartition.forEach((partition, seekOffset) -> {
            // Every partition needs a begin offset; a missing entry fails when unboxed.
            final long startOffset = context.beginOffsets().get(partition);
            // A partition whose upper bound has reached its begin offset gets no window. An empty
            // result therefore means every partition is exhausted.
            if (seekOffset > startOffset) {
                // The window is [max(begin, upper - 34), upper); with upper 50 and begin 30 it is
                // [30, 50).
                final long targetOffset = Math.max(startOffset, seekOffset - perPartitionOffsetCount);
                result.put(partition, new PartitionOffsetRange(targetOffset, seekOffset));
            }
        });
        return result;
    }
}
