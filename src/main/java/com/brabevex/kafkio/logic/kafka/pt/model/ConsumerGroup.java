/*
 * An immutable snapshot built through the builder, using Kafka's own types for state, coordinator,
 * group type and ACL operations. Each member lists the partitions assigned to it. For a partition
 * with committed offset 40 and log-end offset 100, the lag is 60.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.apache.kafka.common.ConsumerGroupState;
import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclOperation;

/**
 * A consumer group as read from the cluster: its description, the offsets it committed and the
 * log-end offsets of those partitions.
 */
@Value
@Builder
public class ConsumerGroup {
    String groupId;
    List<Member> members;
    String partitionAssignor;
    GroupType groupType;
    boolean simpleConsumerGroup;
    ConsumerGroupState state;
    Node coordinator;
    Set<AclOperation> authorizedOperations;
    /** Offsets the group committed. */
    Map<TopicPartition, Long> offsets;
    /** Log-end offsets of the partitions in {@link #offsets}; the lag is their difference. */
    Map<TopicPartition, Long> committedOffsets;
    /** The group's epoch; the broker describes none for a group of the classic protocol. */
    Integer generation;

    /**
     * Returns groupId under a second name.
     */
    public String getName() {
        return groupId;
    }

    /**
     * One member's consumer id, client id, host and assigned partitions; as a Lombok value it
     * compares by all four fields.
     */
    @Value
    public static class Member {
        String consumerId;
        String clientId;
        String host;
        Set<TopicPartition> partitions;
    }
}
