/*
 * An immutable load result built through a builder. toBuilder makes a copy in which a few fields,
 * such as status or lastError, can change while every other field is kept.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;

/**
 * What one statistics load found out about a cluster: its nodes and controller, the topics with
 * their configs, the log dirs per broker id, the Kafka version and the features.
 */
@Value
@Builder(toBuilder = true)
public class ClusterMetrics {
    ClusterContext cluster;
    ClusterStatus status;
    Throwable lastError;
    ControllerInfo controllerInfo;
    /**
     * The collections default to empty immutable maps and sets. A builder that sets none of them
     * therefore still gives getTopics an empty set rather than null.
     */
    @Builder.Default
    Map<String, TopicDescription> topicDescriptions = Map.of();
    @Builder.Default
    Map<String, List<ConfigEntry>> topicConfigs = Map.of();
    @Builder.Default
    Map<Integer, Map<String, LogDirDescription>> logDirs = Map.of();
    String version;
    @Builder.Default
    Set<ClusterFeature> features = Set.of();

    /**
     * Topic names are the keys of topicDescriptions, so they always match that map.
     */
    public Set<String> getTopics() {
        return topicDescriptions.keySet();
    }

    /** The result of describing the cluster. */
    @Value
    public static class ControllerInfo {
        String clusterId;
        Node controller;
        Collection<Node> nodes;
    }
}
