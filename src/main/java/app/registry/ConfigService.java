/*
 * Loads a full statistics snapshot of a cluster through its admin client in one blocking callable,
 * which runs when the returned Mono is subscribed. Each step waits on its future before the next,
 * because later requests use earlier answers: topic names feed the topic and config requests, the
 * controller id names the broker whose config is read, and node ids name the log dirs. Only a load
 * that finishes is stored; a failing step errors the Mono and leaves the store as it was.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterStatus;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.registry.FeatureService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.server.common.MetadataVersion;

import reactor.core.publisher.Mono;

/**
 * Loads the statistics of a cluster (nodes and controller, topics with their configs, log dirs,
 * features) and keeps the last load in the metrics store.
 */
@Slf4j
@RequiredArgsConstructor
public class ConfigService {

    private final MetricsService adminClients;
    private final FeatureService featureService;
    private final MetricsStore metricsStore;

    public final Mono<ClusterMetrics> getClusterMetrics(final ClusterContext cluster) {
        return Mono.fromCallable(() -> {
            final Admin admin = adminClients.getClient(cluster);
            final DescribeClusterResult described = admin.describeCluster(new DescribeClusterOptions().includeAuthorizedOperations(true));
            final var nodes = described.nodes().get();
            final var controller = described.controller().get();
            // Internal topics are included, so they appear in the topic and partition counts.
            final var topicNames = admin.listTopics(new ListTopicsOptions().listInternal(true)).names().get();
            final var topics = admin.describeTopics(topicNames).allTopicNames().get();
            final Map<ConfigResource, Config> configs = admin.describeConfigs(topicNames.stream()
                    .map(name -> new ConfigResource(ConfigResource.Type.TOPIC, name)).toList()).all().get();
            final var brokerConfig = new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(controller.id()));
            // Read from the controller broker's config; a missing entry means deletion counts as
            // enabled below.
            final var deleteEnabled = admin.describeConfigs(List.of(brokerConfig)).all().get().get(brokerConfig).get("delete.topic.enable");
            // The finalized metadata.version level, when present, is mapped to a release name by
            // kafkaVersion.
            final var metadataVersion = admin.describeFeatures().featureMetadata().get().finalizedFeatures().get("metadata.version");
            // Topic configs are keyed by topic name, each with a copied entry list; a missing
            // metadata.version leaves the version null.
            final ClusterMetrics metrics = ClusterMetrics.builder()
                    .cluster(cluster)
                    .status(ClusterStatus.ONLINE)
                    .controllerInfo(new ClusterMetrics.ControllerInfo(described.clusterId().get(), controller, nodes))
                    .topicDescriptions(topics)
                    .topicConfigs(configs.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), e -> List.copyOf(e.getValue().entries()))))
                    .version(metadataVersion == null ? null : kafkaVersion(metadataVersion.maxVersionLevel()))
                    .logDirs(admin.describeLogDirs(nodes.stream().map(Node::id).toList()).allDescriptions().get())
                    .features(featureService.getFeatures(cluster.getClusterProperties(), described.authorizedOperations().get(),
                            deleteEnabled == null || Boolean.parseBoolean(deleteEnabled.value())))
                    .build();
            metricsStore.put(cluster, metrics);
            return metrics;
        });
    }

    /** The Kafka release of a metadata version level: the newest known one at or below it. */
    private static String kafkaVersion(short level) {
        // Relies on MetadataVersion.values() running from oldest to newest. The filter keeps every
        // level at or below the given one and reduce keeps the last, so a level between two
        // releases' levels gives the older release and a level below all of them gives null.
        return Arrays.stream(MetadataVersion.values()).filter(v -> v.featureLevel() <= level)
                .reduce((older, newer) -> newer).map(MetadataVersion::shortVersion).orElse(null);
    }

    public final void clear(final ClusterContext cluster) {
        // Drops the stored load, so readers of the store see nothing until the next
        // getClusterMetrics.
        metricsStore.remove(cluster);
    }
}
