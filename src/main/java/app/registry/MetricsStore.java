/*
 * Holds the latest ClusterMetrics for each cluster, keyed by the id name of the cluster context's
 * parent, so contexts with the same parent share one entry. Topic updates and removals copy the
 * stored topic description and config maps, change the copies, and store a rebuilt ClusterMetrics
 * in place of the old one. Every public method is synchronized, so the read, copy and put inside
 * one method cannot interleave with another call. get throws for an unknown cluster, so put must
 * come before any topic change.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.TopicDescription;

public class MetricsStore {
    private final Map<String, ClusterMetrics> metricsByCluster = new ConcurrentHashMap<>();

    public final synchronized void put(ClusterContext cluster, ClusterMetrics clusterMetrics) {
        metricsByCluster.put(cluster.getParent().getIdName(), clusterMetrics);
    }


    public final synchronized void remove(ClusterContext cluster) {
        metricsByCluster.remove(cluster.getParent().getIdName());
    }

    public final synchronized void updateTopics(ClusterContext cluster, Map<String, TopicDescription> topicMetadata,
                                          Map<String, List<ConfigEntry>> topicConfigs) {
        // Throws the NullPointerException from get if nothing was put for this cluster yet.
        var metrics = get(cluster);
        var freshTopics = new HashMap<String, TopicDescription>(metrics.getTopicDescriptions());
        // Incoming entries win on name clashes: stored topics {a, b} plus new {b, c} gives a, c
        // and the new b.
        freshTopics.putAll(topicMetadata);

        var freshConfigs = new HashMap<String, List<ConfigEntry>>(metrics.getTopicConfigs());
        freshConfigs.putAll(topicConfigs);
        put(cluster, metrics.toBuilder()
                .topicDescriptions(freshTopics)
                .topicConfigs(freshConfigs)
                .build());
    }

    public final synchronized void removeTopic(ClusterContext cluster, String topicName) {
        var metrics = get(cluster);

        var freshTopics = new HashMap<String, TopicDescription>(metrics.getTopicDescriptions());
        // A name that is not present leaves the copies unchanged, yet a rebuilt object is still
        // stored.
        freshTopics.remove(topicName);

        var freshConfigs = new HashMap<String, List<ConfigEntry>>(metrics.getTopicConfigs());
        freshConfigs.remove(topicName);
        put(cluster, metrics.toBuilder()
                .topicDescriptions(freshTopics)
                .topicConfigs(freshConfigs)
                .build());
    }

    public final synchronized ClusterMetrics get(ClusterContext cluster) {
        return Objects.requireNonNull(metricsByCluster.get(cluster.getParent().getIdName()), "Unknown cluster metrics requested");
    }

}
