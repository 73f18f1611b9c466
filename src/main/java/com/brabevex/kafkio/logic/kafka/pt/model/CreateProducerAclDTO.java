/*
 * A mutable request with Lombok getters and setters; idempotent is a boxed Boolean, so it can be
 * true, false or null when unset.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Data;

/** Write access to topics and transactional ids, each named or given by a prefix (null: none). */
@Data
public class CreateProducerAclDTO {
    private String principal;
    private String host;
    private List<String> topics;
    private String topicsPrefix;
    private String transactionalId;
    private String transactionsIdPrefix;
    private Boolean idempotent;
}
