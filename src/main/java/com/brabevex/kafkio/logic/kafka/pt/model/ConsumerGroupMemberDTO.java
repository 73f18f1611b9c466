/*
 * An immutable row built through the builder. lag is boxed, so it can stay null, and state,
 * coordinator and group type are Kafka's own classes.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Builder;
import lombok.Value;

import org.apache.kafka.common.ConsumerGroupState;
import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.Node;

/**
 * One consumer group as seen from one topic: the members reading it and the lag on it.
 */
@Value
@Builder
public class ConsumerGroupMemberDTO {
    String groupId;
    Integer membersCount;
    String partitionAssignor;
    boolean simpleConsumerGroup;
    GroupType groupType;
    ConsumerGroupState state;
    Node coordinator;
    Long lag;
}
