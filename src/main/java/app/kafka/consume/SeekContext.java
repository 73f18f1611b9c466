package app.kafka.consume;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;

/**
 * Per partition: where the read starts (or, walking backward, ends) and the partition's begin and
 * end offsets.
 */
public record SeekContext(Map<TopicPartition, Long> initialOffsets, Map<TopicPartition, Long> beginOffsets,
                          Map<TopicPartition, Long> endOffsets) {
}
