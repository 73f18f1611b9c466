/*
 * Derives broker summary figures and per-broker disk usage from the cluster statistics.
 * getBrokerInfo asks ConfigService for a fresh load, and ConfigService saves each load in its
 * metrics store. getDiskUsage only reads the metrics store, so it reflects whatever load was last
 * put there.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.BrokerDiskUsageDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfoDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.logic.kafka.pt.model.DiskUsageResponse;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.ReplicaInfo;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;

import reactor.core.publisher.Mono;

/**
 * Cluster-wide broker statistics and per-broker disk usage, worked out from the cluster's
 * statistics: a fresh load for the statistics, the last load for the disk usage.
 */
@Slf4j
@RequiredArgsConstructor
public class BrokerDiskService {

    private final MetricsStore metricsStore;
    private final ConfigService configService;

    public Mono<BrokerInfoDTO> getBrokerInfo(ClusterContext cluster) {
        return configService.getClusterMetrics(cluster).map(metrics -> {
            // All partitions of all topics, flattened into one list, feed every partition and
            // replica count below.
            List<TopicPartitionInfo> partitions = metrics.getTopicDescriptions().values().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .toList();
            Collection<Node> nodes = metrics.getControllerInfo().getNodes();
            Node controller = metrics.getControllerInfo().getController();
            // Example: two partitions with 3 replicas each and ISRs of 3 and 2 give inSync 5 and
            // replicas 6, so outOfSyncCount is 1 and underReplicatedCount is 1.
            int inSync = partitions.stream().mapToInt(p -> p.isr().size()).sum();
            int replicas = partitions.stream().mapToInt(p -> p.replicas().size()).sum();
            // A partition counts as online when it has a non-null leader whose isEmpty is false.
            int online = (int) partitions.stream().filter(p -> p.leader() != null && !p.leader().isEmpty()).count();
            List<LogDirDescription> logDirs = metrics.getLogDirs().values().stream()
                    .flatMap(dirs -> dirs.values().stream())
                    .toList();
            // Log dirs that report no size count as zero. Used bytes are the total minus the
            // usable bytes: dirs of 100 and 200 total with 40 and 60 usable give 300 total and 200
            // used.
            long total = logDirs.stream().mapToLong(d -> d.totalBytes().orElse(0)).sum();
            // brokerCount merges the alive node ids with every id named in a replica list and
            // counts the distinct ones, so nodes 1 and 2 alive plus replicas on 3 give 3 brokers
            // and 2 live. controllerId stays null when there is no controller.
            return BrokerInfoDTO.builder()
                    .clusterName(cluster.getClusterProperties().getName())
                    .kafkaVersion(metrics.getVersion())
                    // brokers that hold replicas but are not alive count as well
                    .brokerCount((int) Stream.concat(nodes.stream(), partitions.stream().flatMap(p -> p.replicas().stream()))
                            .mapToInt(Node::id).distinct().count())
                    .liveBrokerCount(nodes.size())
                    .controllerId(controller != null ? controller.id() : null)
                    // Kafka runs without ZooKeeper since 4.0; an older version leaves the type unknown
                    .controllerType(isKraftOnly(metrics.getVersion()) ? BrokerInfoDTO.ControllerType.KRAFT : null)
                    .topicCount(metrics.getTopicDescriptions().size())
                    .partitionCount(partitions.size())
                    .onlinePartitions(online)
                    .offlinePartitions(partitions.size() - online)
                    .underReplicatedCount((int) partitions.stream().filter(p -> p.isr().size() < p.replicas().size()).count())
                    .inSyncReplicaCount(inSync)
                    .outOfSyncCount(replicas - inSync)
                    .usedDiskBytes(total - logDirs.stream().mapToLong(d -> d.usableBytes().orElse(0)).sum())
                    .totalDiskBytes(total)
                    .features(metrics.getFeatures())
                    .build();
        });
    }

    private static boolean isKraftOnly(String version) {
        // Needs a leading number followed by a dot: 4.0 gives major 4 and true, and 3.9 gives
        // false. A null version, or one without that shape, gives false.
        return version != null && version.matches("\\d+\\..*") && Integer.parseInt(version.substring(0, version.indexOf('.'))) >= 4;
    }

    /** Per broker: the size and the number of the partition logs it keeps, as of the last statistics load. */
    public Mono<DiskUsageResponse> getDiskUsage(ClusterContext cluster) {
        // If the store returns null, fromCallable completes empty instead of failing.
        return Mono.fromCallable(() -> metricsStore.get(cluster))
                .map(ClusterMetrics::getLogDirs)
                .map(byBroker -> new DiskUsageResponse(byBroker.entrySet().stream().map(broker -> {
                    // A broker's logs are the replica infos of all its log dirs; the size sums
                    // their bytes and the count is how many there are.
                    List<ReplicaInfo> logs = broker.getValue().values().stream()
                            .flatMap(dir -> dir.replicaInfos().values().stream())
                            .toList();
                    BrokerDiskUsageDTO usage = new BrokerDiskUsageDTO(broker.getKey());
                    usage.setSegmentSize(logs.stream().mapToLong(ReplicaInfo::size).sum());
                    usage.setSegmentCount(logs.size());
                    return usage;
                }).toList()));
    }
}
