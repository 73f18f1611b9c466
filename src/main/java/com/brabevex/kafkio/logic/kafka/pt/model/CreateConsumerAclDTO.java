/*
 * A mutable request with Lombok getters and setters. Topics and groups can each be listed by name,
 * given by a prefix, or left null.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Data;

/** Read access to topics and consumer groups, each named or given by a prefix (null: none). */
@Data
public class CreateConsumerAclDTO {
    private String principal;
    private String host;
    private List<String> topics;
    private String topicsPrefix;
    private List<String> consumerGroups;
    private String consumerGroupsPrefix;
}
