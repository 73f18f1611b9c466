package app.kafka.consume;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnsupportedVersionException;

/**
 * Tracks begin/end offsets per partition for a single topic, and sorts the topic's assigned
 * partitions into "lagging" (non-empty) and "caught-up" (empty) buckets.
 */
@Slf4j
class PartitionLagTracker {

    private final SingleTopicConsumer consumer;
    @Getter
    private final Map<TopicPartition, Long> beginOffsets;
    @Getter
    private final Map<TopicPartition, Long> endOffsets;
    @Getter
    private final Set<TopicPartition> laggingPartitions = new HashSet<>();
    private final Set<TopicPartition> caughtUpPartitions = new HashSet<>();

    /**
     * Tracks every partition listed in the topic's metadata, whether or not it is assigned to the
     * consumer.
     */
    PartitionLagTracker(final SingleTopicConsumer consumer, final String topic) {
        this(consumer, consumer.partitionsFor(topic).stream()
              .map((partitionInfo -> new TopicPartition(topic, partitionInfo.partition()))).toList());
    }

    PartitionLagTracker(final SingleTopicConsumer consumer, final Collection<TopicPartition> assignedPartitions) {
        this.consumer = consumer;

        this.beginOffsets = fetchStartOffsets(consumer, assignedPartitions);
        // Every partition here must also be in beginOffsets; a missing begin offset fails on
        // unboxing.
        this.endOffsets = consumer.endOffsets(assignedPartitions);

        this.endOffsets.forEach((topicPartition, endOffset) -> {
            final long beginOffset = this.beginOffsets.get(topicPartition);
            // Lagging means at least one offset lies between begin and end; equal offsets leave
            // nothing to read.
            if (endOffset > beginOffset) {
                laggingPartitions.add(topicPartition);
            } else {
                caughtUpPartitions.add(topicPartition);
            }
        });
    }

    /**
     * Fetches start offsets using {@code offsetsForTimes} with timestamp 0. Falls back to
     * {@code beginningOffsets} when any partition has no result or the lookup is not supported.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    private static Map<TopicPartition, Long> fetchStartOffsets(final SingleTopicConsumer consumer,
                                                               final Collection<TopicPartition> partitions) {
        try {
            // Timestamp 0 asks, per partition, for the first record whose timestamp is at or after
            // 0.
            final Map<TopicPartition, Long> timestamps = partitions.stream()
                  .collect(Collectors.toMap(Function.identity(), tp -> 0L));
            final Map<TopicPartition, OffsetAndTimestamp> result = consumer.offsetsForTimes(timestamps);
            // If even one partition has no result, for example one with no records, every
            // partition falls back to beginningOffsets. The two sources are never mixed.
            if (result.entrySet().stream().noneMatch(entry -> entry.getValue() == null)) {
                return result.entrySet().stream()
                      .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
            }
        } catch (final UnsupportedOperationException ignored) {
            // offsetsForTimes is not supported; fall back below
        } catch (final UnsupportedVersionException ignored) {
            // Broker does not support the lookup; fall back below
        }
        return consumer.beginningOffsets(partitions);
    }


    /**
     * Returns all tracked partitions, both lagging and caught-up.
     */
    public final Set<TopicPartition> getTrackedPartitions() {
        // The Guava union is a view, so later changes to either set show through.
        return Sets.union(laggingPartitions, caughtUpPartitions);
    }

}
