/*
 * Plain flags, which BrokerInfoDTO and ClusterMetrics hold as sets.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** What a connected cluster offers beyond plain topics. */
public enum ClusterFeature {
    SCHEMA_REGISTRY,
    KSQL_DB,
    KAFKA_CONNECT,
    KAFKA_ACL_VIEW,
    KAFKA_ACL_EDIT,
    TOPIC_DELETION
}
