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
 * Partition seeker that walks forward by offset towards each partition's end offset.
 * Seeks are issued in ascending offset-window chunks.
 */
@SuppressWarnings("UnstableApiUsage")
public final class ForwardPartitionSeeker extends AbstractPartitionSeeker {

    /**
     * @param consumerFactory  produces a {@link SingleTopicConsumer}
     * @param options          consumer configuration options
     * @param maxMessages      record count, also used as the emit limit of the record filter
     * @param clusterContext   decodes records for filtering
     * @param userFilter       predicate that decoded records must satisfy to be emitted
     * @param filterStage      poll settings
     * @param consumeCallbacks optional listener notified of consumed records
     */
    public ForwardPartitionSeeker(final Supplier<SingleTopicConsumer> consumerFactory, final ConsumerOptions options, final int maxMessages,
                                  final ClusterSource clusterContext, final Predicate<DecodedRecord> userFilter,
                                  final PollConfig filterStage, final ConsumeCallbacks.ConsumeListener consumeCallbacks) {
        // true selects ascending offset and timestamp order in the filter, matching the forward
        // walk.
        super(consumerFactory, options, maxMessages, new RecordFilter(clusterContext, userFilter, true, maxMessages), filterStage, consumeCallbacks);
    }

    /**
     * Computes the next forward seek windows.
     * <p>
     * When no prior windows exist, each partition's initial offset is the lower bound; otherwise
     * the lower bound is the previous window's end offset.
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
                        Collectors.toMap(Map.Entry::getKey, e -> e.getValue().end()
                        )));
        }

        // Spreads batchSize evenly, rounding up: 100 over 3 partitions gives 34 offsets per
        // partition.
        final int perPartitionOffsetCount = (int) Math.ceil((double) batchSize / seekOffsetByPartition.size());

        final TreeMap<TopicPartition, PartitionOffsetRange> result = new TreeMap<>(Comparator.comparingInt(TopicPartition::partition));
        seekOffsetByPartition.forEach((partition, seekOffset) -> {
            // Every partition needs an end offset; a missing entry fails when unboxed.
            final long endOffset = context.endOffsets().get(partition);
            // A partition whose lower bound has reached its end offset gets no window. An empty
            // result therefore means every partition is exhausted.
            if (seekOffset < endOffset) {
                // The window is [lower, min(end, lower + 34)); with lower 10 and end 30 it is [10,
                // 30).
                final long targetOffset = Math.min(endOffset, seekOffset + perPartitionOffsetCount);
                result.put(partition, new PartitionOffsetRange(seekOffset, targetOffset));
            }
        });
        return result;
    }
}
