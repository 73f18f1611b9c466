/*
 * Manages a cluster's topics through its shared Admin client. Every Admin call goes through call,
 * which wraps the blocking work in a lazy Mono and turns a missing topic into
 * TopicNotFoundException. Compound operations chain these Monos: create and then poll until the
 * topic is described, or read a topic, delete it and create it again. enrichTopics gathers
 * descriptions, configs, offsets and log counts, and hands the descriptions and configs to
 * MetricsStore; deleteTopic reports removals to it.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.exception.TopicNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.model.CleanupPolicy;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountResult;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicaInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationResult;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicConfig;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * Topics of a cluster: list, describe (partitions with their offsets, configs), create, change,
 * re-create and delete. Described topics and deletions are passed on to the metrics store.
 */
@Slf4j
@RequiredArgsConstructor
public class TopicService {

    private final MetricsService adminClients;
    private final MetricsStore metricsStore;

    /** Every topic of the cluster, internal ones too, by name and internal flag only. */
    public final Mono<List<TopicInfo2>> listTopics(final ClusterContext cluster) {
        // listInternal(true) includes internal topics. Partitions and configs stay empty, and
        // enrichTopics fills them.
        return call(cluster, admin -> admin.listTopics(new ListTopicsOptions().listInternal(true)).listings().get().stream()
                .map(t -> TopicInfo2.builder().name(t.name()).internal(t.isInternal()).partitions(Map.of()).configs(List.of()).build())
                .toList());
    }

    /** The named topics, in the given order, with partitions, offsets and configs. */
    public final Mono<List<TopicInfo2>> enrichTopics(final ClusterContext cluster, final List<String> names) {
        return call(cluster, admin -> {
            // One missing name fails the whole batch, and call turns that failure into
            // TopicNotFoundException.
            final Map<String, TopicDescription> described = admin.describeTopics(names).allTopicNames().get();
            // Each topic's config entries are keyed by topic name and copied into an unmodifiable
            // list.
            final Map<String, List<ConfigEntry>> configs = admin.describeConfigs(names.stream().map(TopicService::resource).toList())
                    .all().get().entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().name(), e -> List.copyOf(e.getValue().entries())));
            final List<TopicPartition> partitions = described.values().stream()
                    .flatMap(d -> d.partitions().stream().map(p -> new TopicPartition(d.name(), p.partition())))
                    .toList();
            // Two requests in all give the earliest and latest offsets for every partition of the
            // named topics.
            final Map<TopicPartition, Long> first = offsets(admin, partitions, OffsetSpec.earliest());
            final Map<TopicPartition, Long> next = offsets(admin, partitions, OffsetSpec.latest());
            // the number of partition logs the brokers keep for each topic
            final Map<String, Long> logs = admin.describeLogDirs(admin.describeCluster().nodes().get().stream().map(Node::id).toList())
                    .allDescriptions().get().values().stream()
                    .flatMap(dirs -> dirs.values().stream())
                    .flatMap(dir -> dir.replicaInfos().keySet().stream())
                    .collect(Collectors.groupingBy(TopicPartition::topic, Collectors.counting()));
            // MetricsStore is updated before the result is built, even when only one topic was
            // asked for.
            metricsStore.updateTopics(cluster, described, configs);
            // Results follow the order of names, not the order of the Admin maps. A topic whose
            // logs were not found gets 0, and 3 partitions with 2 replicas each count 6.
            return names.stream().map(name -> toTopic(described.get(name), configs.get(name), first, next,
                    logs.getOrDefault(name, 0L).intValue())).toList();
        });
    }

    public final Mono<TopicInfo2> getTopic(final ClusterContext cluster, final String name) {
        // The topic is fetched as a one-name batch, so a missing topic fails with
        // TopicNotFoundException.
        return enrichTopics(cluster, List.of(name)).map(List::getFirst);
    }

    public final Mono<List<ConfigEntry>> fetchTopicConfigs(final ClusterContext cluster, final String name) {
        return call(cluster, admin -> List.copyOf(admin.describeConfigs(List.of(resource(name))).all().get().get(resource(name)).entries()));
    }

    public final Mono<TopicInfo2> createTopic(final ClusterContext cluster, final TopicCreate topic) {
        // A null partition count or replication factor leaves the broker default. The chain then
        // waits until the new topic can be described.
        return call(cluster, admin -> admin.createTopics(List.of(newTopic(topic.getName(), topic.getPartitions(),
                        topic.getReplicationFactor(), topic.getConfigs()))).all().get())
                .then(described(cluster, topic.getName()));
    }

    /** Makes the given configs the topic's overrides: sets them and removes every other override. */
    public final Mono<TopicInfo2> createTopic(final ClusterContext cluster, final String name, final Mono<TopicConfig> config) {
        // With wanted {retention.ms} and current overrides retention.ms and cleanup.policy, one
        // request SETs retention.ms and DELETEs cleanup.policy. Broker and default values are
        // never touched, and the topic is read again afterwards.
        return config.flatMap(wanted -> call(cluster, admin -> {
            final List<AlterConfigOp> ops = new ArrayList<>();
            wanted.getConfigs().forEach((key, value) -> ops.add(new AlterConfigOp(new ConfigEntry(key, value), AlterConfigOp.OpType.SET)));
            admin.describeConfigs(List.of(resource(name))).all().get().get(resource(name)).entries().stream()
                    .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG && !wanted.getConfigs().containsKey(e.name()))
                    .forEach(e -> ops.add(new AlterConfigOp(new ConfigEntry(e.name(), null), AlterConfigOp.OpType.DELETE)));
            return admin.incrementalAlterConfigs(Map.of(resource(name), ops)).all().get();
        })).then(getTopic(cluster, name));
    }

    /** Deletes the topic and creates it again with its partition count, replication factor and, if wished, its overrides. */
    public final Mono<TopicInfo2> recreateTopic(final ClusterContext cluster, final String name, final boolean includeDynamicConfigs) {
        // The old topic is read first so that its partition count, replication factor and
        // overrides outlive the deletion.
        return getTopic(cluster, name).flatMap(old -> {
            final Map<String, String> overrides = includeDynamicConfigs
                    ? old.getConfigs().stream().filter(c -> c.getSource() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
                    .collect(Collectors.toMap(ClusterRef::getName, ClusterRef::getValue))
                    : Map.of();
            // Retrying resubscribes to createTopic, which repeats the create call. Only
            // TopicExistsException is retried, up to 10 times with backoff starting at 200 ms.
            return deleteTopic(cluster, name).then(createTopic(cluster, TopicCreate.builder().name(name)
                    .partitions(old.getPartitionCount()).replicationFactor(old.getReplicationFactor()).configs(overrides).build())
                    // the deleted topic can still be on its way out
                    .retryWhen(Retry.backoff(10, Duration.ofMillis(200)).filter(e -> e instanceof TopicExistsException)));
        });
    }

    public final Mono<Void> deleteTopic(final ClusterContext cluster, final String name) {
        return call(cluster, admin -> {
            admin.deleteTopics(List.of(name)).all().get();
            // This line is reached only after the deletion succeeded, since get throws first.
            metricsStore.removeTopic(cluster, name);
            return name;
        }).then();
    }

    public final Mono<PartitionCountResult> updatePartitionCount(final ClusterContext cluster, final String name, final PartitionCountUpdate update) {
        // increaseTo only raises a partition count, so a count not above the current one fails at
        // the broker. The result echoes the requested count only after success.
        return call(cluster, admin -> admin.createPartitions(Map.of(name, NewPartitions.increaseTo(update.getPartitionCount()))).all().get())
                .then(Mono.fromSupplier(() -> new PartitionCountResult(name, update.getPartitionCount())));
    }

    /** Moves each partition to as many replicas as wished: keeps its first replicas and adds other brokers in turn. */
    public final Mono<ReplicationResult> updateReplicationFactor(final ClusterContext cluster, final String name, final ReplicationUpdate update) {
        final int factor = update.getReplicationFactor();
        return call(cluster, admin -> {
            // The broker ids are sorted, so placement is the same on every call.
            final List<Integer> brokers = admin.describeCluster().nodes().get().stream().map(Node::id).sorted().toList();
            if (factor > brokers.size()) {
                throw new IllegalArgumentException("Replication factor " + factor + " is larger than the number of brokers (" + brokers.size() + ")");
            }
            final Map<TopicPartition, Optional<NewPartitionReassignment>> moves = new HashMap<>();
            for (final TopicPartitionInfo p : describe(admin, name).partitions()) {
                // Replicas beyond the factor are cut from the end, so lowering the factor keeps
                // the first, preferred ones.
                final List<Integer> replicas = new ArrayList<>(p.replicas().stream().map(Node::id).limit(factor).toList());
                // Candidates start at the broker whose index is the partition number modulo the
                // broker count. With brokers [1,2,3], factor 3, and partition 1 holding [2]: index
                // 1 gives 2, which is already present; index 2 adds 3; index 0 adds 1, giving
                // [2,3,1].
                for (int i = 0; replicas.size() < factor; i++) {
                    final int broker = brokers.get((p.partition() + i) % brokers.size());
                    if (!replicas.contains(broker)) {
                        replicas.add(broker);
                    }
                }
                moves.put(new TopicPartition(name, p.partition()), Optional.of(new NewPartitionReassignment(replicas)));
            }
            // One request carries all partitions. It only starts the moves, and the result reports
            // the requested factor.
            return admin.alterPartitionReassignments(moves).all().get();
        }).then(Mono.fromSupplier(() -> new ReplicationResult(name, factor)));
    }

    /** The topic once the broker describes it; a new topic can take a moment to appear. */
    private Mono<TopicInfo2> described(final ClusterContext cluster, final String name) {
        // Only TopicNotFoundException is retried, up to 10 times with backoff from 100 ms; other
        // errors pass straight through.
        return getTopic(cluster, name).retryWhen(Retry.backoff(10, Duration.ofMillis(100)).filter(e -> e instanceof TopicNotFoundException));
    }

    private static TopicDescription describe(final Admin admin, final String name) throws Exception {
        return admin.describeTopics(List.of(name)).allTopicNames().get().get(name);
    }

    private static NewTopic newTopic(final String name, final Integer partitions, final Integer replicationFactor, final Map<String, String> configs) {
        // Null values become empty Optionals so the broker defaults apply, and null configs become
        // an empty map.
        return new NewTopic(name, Optional.ofNullable(partitions), Optional.ofNullable(replicationFactor).map(Integer::shortValue))
                .configs(configs == null ? Map.of() : configs);
    }

    private static ConfigResource resource(final String topic) {
        return new ConfigResource(ConfigResource.Type.TOPIC, topic);
    }

    private static Map<TopicPartition, Long> offsets(final Admin admin, final Collection<TopicPartition> partitions, final OffsetSpec spec)
            throws Exception {
        // All partitions go in one listOffsets request, and the offsets are keyed back by
        // TopicPartition.
        return admin.listOffsets(partitions.stream().collect(Collectors.toMap(Function.identity(), _ -> spec))).all().get()
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
    }

    private static TopicInfo2 toTopic(final TopicDescription topic, final List<ConfigEntry> configs, final Map<TopicPartition, Long> first,
                                      final Map<TopicPartition, Long> next, final int segmentCount) {
        // A LinkedHashMap keeps the partitions in description order.
        final Map<Integer, PartitionInfo3> partitions = new LinkedHashMap<>();
        for (final TopicPartitionInfo p : topic.partitions()) {
            final TopicPartition tp = new TopicPartition(topic.name(), p.partition());
            // A missing or empty leader node is stored as null.
            partitions.put(p.partition(), PartitionInfo3.builder()
                    .id(p.partition())
                    .leader(p.leader() == null || p.leader().isEmpty() ? null : p.leader().id())
                    .firstOffset(first.get(tp))
                    .nextOffset(next.get(tp))
                    .replicas(p.replicas().stream().map(n -> new ReplicaInfo(n.id())).toList())
                    .build());
        }
        final Map<String, String> values = new HashMap<>();
        configs.forEach(c -> values.put(c.name(), c.value()));
        // The replication factor is the first partition's replica count, or 0 when there are no
        // partitions. min.insync.replicas falls back to "1" when it is absent, and cleanup.policy
        // is passed as found.
        return TopicInfo2.builder()
                .name(topic.name())
                .internal(topic.isInternal())
                .partitions(partitions)
                .configs(configs.stream().map(ClusterRef::from).toList())
                .replicationFactor(topic.partitions().isEmpty() ? 0 : topic.partitions().getFirst().replicas().size())
                .minInSyncReplicas(Integer.parseInt(values.getOrDefault("min.insync.replicas", "1")))
                .segmentCount(segmentCount)
                .cleanupPolicy(CleanupPolicy.of(values.get("cleanup.policy")))
                .build();
    }

    /** Runs an Admin call for the cluster; a missing topic fails with TopicNotFoundException. */
    private <T> Mono<T> call(final ClusterContext cluster, final AdminCall<T> call) {
        return Mono.fromCallable(() -> {
            try {
                // get on Admin futures throws ExecutionException, so the cause is unwrapped and
                // callers see the Kafka error itself.
                return call.apply(adminClients.getClient(cluster));
            } catch (final ExecutionException e) {
                if (e.getCause() instanceof UnknownTopicOrPartitionException) {
                    throw new TopicNotFoundException(e.getCause().getMessage());
                }
                // A cause that is not an Exception leaves the ExecutionException as it is.
                throw e.getCause() instanceof Exception cause ? cause : e;
            }
        });
    }

    @FunctionalInterface
    private interface AdminCall<T> {
        /**
         * Lets the Admin lambdas throw checked exceptions, which call then handles.
         */
        T apply(Admin admin) throws Exception;
    }
}
