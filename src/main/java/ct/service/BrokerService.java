/*
 * Reads and changes broker state of a cluster through the admin client that MetricsService gives
 * for it. Each method returns a Reactor publisher that does nothing until subscribed. listBrokers
 * combines the live node list with the partitions in MetricsStore's last topic descriptions to
 * count leaders and replicas per broker and their skew. The other methods describe log dirs,
 * describe one broker's configs, or send one incremental config change.
 */
package ct.service;

import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.MetricsService;
import app.registry.MetricsStore;
import ct.kafka.mapping.BrokerLogDirMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Brokers of a cluster: their partition load, log dirs and settings. Partition counts come from
 * the topics of the last statistics load.
 */
@Slf4j
@RequiredArgsConstructor
public class BrokerService {

    private final MetricsStore metricsStore;
    private final MetricsService adminClients;
    private final BrokerLogDirMapper logDirMapper;

    public Flux<BrokerInfo> listBrokers(ClusterContext cluster) {
        // The supplier defers the admin call to subscription time, so each subscriber asks the
        // cluster again.
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster).describeCluster().nodes().toCompletionStage())
                .flatMapIterable(nodes -> {
                    // Counts come from the stored topic descriptions, so they are only as recent
                    // as the last statistics load; a broker not seen there counts 0.
                    List<TopicPartitionInfo> partitions = metricsStore.get(cluster).getTopicDescriptions().values().stream()
                            .map(TopicDescription::partitions)
                            .flatMap(List::stream)
                            .toList();
                    // Partitions without a leader are left out of the leader counts, but their
                    // replicas still count below.
                    Map<Integer, Long> leaders = partitions.stream()
                            .filter(p -> p.leader() != null)
                            .collect(Collectors.groupingBy(p -> p.leader().id(), Collectors.counting()));
                    Map<Integer, Long> replicas = partitions.stream()
                            .flatMap(p -> p.replicas().stream())
                            .collect(Collectors.groupingBy(Node::id, Collectors.counting()));
                    return nodes.stream().map(node -> {
                        long leaderCount = leaders.getOrDefault(node.id(), 0L);
                        long replicaCount = replicas.getOrDefault(node.id(), 0L);
                        return BrokerInfo.builder()
                                .id(node.id())
                                .host(node.host())
                                .port(node.port())
                                .leaderCount((int) leaderCount)
                                .replicaCount((int) replicaCount)
                                .leaderSkew(skew(leaderCount, leaders.values(), nodes.size()))
                                .replicaSkew(skew(replicaCount, replicas.values(), nodes.size()))
                                .build();
                    }).toList();
                });
    }

    /** Percentage above the average count per broker, two decimals; null without any count. */
    private static Double skew(long count, Collection<Long> counts, int brokers) {
        // The average divides by the number of live nodes, including brokers absent from the
        // counts. For example, leaders 6, 3 and 3 over 3 brokers average 4, so the broker with 6
        // gets (6 - 4) / 4 = 0.5, rounded to 50.0. With no partitions at all the average is 0 and
        // the skew is null.
        double average = counts.stream().mapToLong(Long::longValue).sum() / (double) brokers;
        return average == 0 ? null : Math.round((count - average) / average * 10000) / 100.0;
    }

    public Flux<BrokerLogdirDTO> fetchLogDirs(ClusterContext cluster, List<Integer> brokerIds) {
        // The mapper turns the log-dir descriptions of every requested broker into the returned
        // DTOs.
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster).describeLogDirs(brokerIds).allDescriptions().toCompletionStage())
                .flatMapIterable(logDirMapper::toBrokerLogDirs);
    }

    public Flux<BrokerConfigDTO> fetchConfigs(ClusterContext cluster, Integer brokerId) {
        ConfigResource broker = new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(brokerId));
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster).describeConfigs(List.of(broker)).all().toCompletionStage())
                .flatMapIterable(configs -> configs.get(broker).entries())
                .map(e -> new BrokerConfigDTO(e.name(), e.value(), e.source(), e.isReadOnly()));
    }

    /** Sets the broker's setting to the value, or with set false removes it (back to its default). */
    public Mono<Void> updateBrokerConfig(ClusterContext cluster, int brokerId, String name, String value, boolean set) {
        ConfigResource broker = new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(brokerId));
        // With set false this is a DELETE that removes the broker's override for the name; with
        // set true the value is written.
        AlterConfigOp op = new AlterConfigOp(new ConfigEntry(name, value), set ? AlterConfigOp.OpType.SET : AlterConfigOp.OpType.DELETE);
        // Logged when the publisher is built, even if it is never subscribed.
        log.info("{} setting {} of broker {}", op.opType(), name, brokerId);
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster)
                .incrementalAlterConfigs(Map.of(broker, List.of(op))).all().toCompletionStage());
    }
}
