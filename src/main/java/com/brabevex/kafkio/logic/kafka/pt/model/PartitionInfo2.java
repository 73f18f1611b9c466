/*
 * Mutable row of consumer-group partition data; topic and partition have fluent setters, the rest
 * plain Lombok setters, and lag is stored as given, not computed here.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Data;

import org.apache.kafka.common.TopicPartition;

/**
 * One partition of a consumer group: the committed offset ({@code offset}), the log-end offset
 * ({@code committedOffset}), their difference and the member it is assigned to.
 */
@Data
public class PartitionInfo2 {
    private String topic;
    private Integer partition;
    private Long offset;
    private Long committedOffset;
    private Long lag;
    private String host;
    private String consumerId;
    private String clientId;

    public PartitionInfo2 topic(String topic) {
        this.topic = topic;
        return this;
    }

    public PartitionInfo2 partition(Integer partition) {
        this.partition = partition;
        return this;
    }

    /**
     * Builds a new Kafka TopicPartition on each call; partition must be set first, since unboxing
     * a null Integer into the int constructor argument throws.
     */
    public TopicPartition getTopicPartition() {
        return new TopicPartition(topic, partition);
    }
}
