/*
 * Lists the topic settings the form can set. Each one carries its Kafka config name, taken from
 * Kafka's TopicConfig constants, so the names match what the broker expects.
 */
package com.brabevex.kafkio.gui.cluster.topic.create;

import org.apache.kafka.common.config.TopicConfig;

/**
 * Topic configuration keys the create/edit form offers.
 */
public enum TopicConfigKey {
    CLEANUP_POLICY(TopicConfig.CLEANUP_POLICY_CONFIG),
    COMPRESSION_TYPE(TopicConfig.COMPRESSION_TYPE_CONFIG),
    DELETE_RETENTION_MS(TopicConfig.DELETE_RETENTION_MS_CONFIG),
    FILE_DELETE_DELAY_MS(TopicConfig.FILE_DELETE_DELAY_MS_CONFIG),
    FLUSH_MESSAGES(TopicConfig.FLUSH_MESSAGES_INTERVAL_CONFIG),
    FLUSH_MS(TopicConfig.FLUSH_MS_CONFIG),
    INDEX_INTERVAL_BYTES(TopicConfig.INDEX_INTERVAL_BYTES_CONFIG),
    MAX_COMPACTION_LAG_MS(TopicConfig.MAX_COMPACTION_LAG_MS_CONFIG),
    MAX_MESSAGE_BYTES(TopicConfig.MAX_MESSAGE_BYTES_CONFIG),
    MESSAGE_TIMESTAMP_TYPE(TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG),
    MIN_CLEANABLE_DIRTY_RATIO(TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_CONFIG),
    MIN_COMPACTION_LAG_MS(TopicConfig.MIN_COMPACTION_LAG_MS_CONFIG),
    MIN_INSYNC_REPLICAS(TopicConfig.MIN_IN_SYNC_REPLICAS_CONFIG),
    PREALLOCATE(TopicConfig.PREALLOCATE_CONFIG),
    RETENTION_BYTES(TopicConfig.RETENTION_BYTES_CONFIG),
    RETENTION_MS(TopicConfig.RETENTION_MS_CONFIG),
    SEGMENT_BYTES(TopicConfig.SEGMENT_BYTES_CONFIG),
    SEGMENT_INDEX_BYTES(TopicConfig.SEGMENT_INDEX_BYTES_CONFIG),
    SEGMENT_JITTER_MS(TopicConfig.SEGMENT_JITTER_MS_CONFIG),
    SEGMENT_MS(TopicConfig.SEGMENT_MS_CONFIG),
    UNCLEAN_LEADER_ELECTION_ENABLE(TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG);

    /**
     * The Kafka config name, e.g. "cleanup.policy" for CLEANUP_POLICY; getKey() and toString()
     * both return it.
     */
    private final String key;

    TopicConfigKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the config name rather than the constant name. A ComboBox without a converter, like
     * the one in the create dialog, therefore lists entries such as "retention.ms" instead of
     * RETENTION_MS.
     */
    @Override
    public String toString() {
        return key;
    }
}
