/*
 * Lombok's @Data gives getters, setters, equals and hashCode over all five fields. applicationId
 * is a single name, while the two lists may hold many entries.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Data;

/**
 * A Kafka Streams application: the topics it reads ({@code topics}), the topics it writes
 * ({@code consumerGroups}) and its application id, which prefixes its internal topics, its group
 * and its transactional ids.
 */
@Data
public class CreateStreamAppAclDTO {
    private String principal;
    private String host;
    private String applicationId;
    private List<String> topics;
    private List<String> consumerGroups;
}
