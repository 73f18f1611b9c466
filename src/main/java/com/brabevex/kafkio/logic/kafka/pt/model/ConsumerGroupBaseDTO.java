/*
 * A mutable group summary with Lombok getters and setters. Counts, version and lag are boxed, so
 * they stay null until set, while simpleConsumerGroup defaults to false.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Set;

import lombok.Data;

import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.acl.AclOperation;

@Data
public class ConsumerGroupBaseDTO {
    private Integer version;
    private String groupId;
    private Integer membersCount;
    private String partitionAssignor;
    private boolean simpleConsumerGroup;
    private GroupType groupType;
    private ConsumerGroupStateDTO state;
    private NodeDTO coordinator;
    private Set<AclOperation> authorizedOperations;
    private Integer topicCount;
    private Long lag;
}
