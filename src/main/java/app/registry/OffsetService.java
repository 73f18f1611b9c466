/*
 * Sets a consumer group's committed offsets on one topic through the cluster's shared Admin
 * client, either to given values or to positions looked up by OffsetSpec. setOffsets commits
 * directly. The reset methods go through resetTo, which resolves the partitions, asks the brokers
 * for offsets and then commits, blocking on every Admin future.
 */
package app.registry;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;

/**
 * Moves a consumer group's committed offsets on one topic. The group must have no active members.
 * A null partition list means every partition of the topic. Calls block and throw on failure.
 */
@Slf4j
@RequiredArgsConstructor
public class OffsetService {

    private final MetricsService adminClients;

    /** Offsets by partition number. */
    public void setOffsets(ClusterContext cluster, String groupId, String topic, Map<Integer, Long> offsets) throws Exception {
        // Partition numbers become TopicPartitions of the one topic. For example, {0: 15, 2: 40}
        // commits 15 on partition 0 and 40 on partition 2 and leaves the other partitions
        // untouched.
        commit(adminClients.getClient(cluster), groupId, offsets.entrySet().stream()
                .collect(Collectors.toMap(e -> new TopicPartition(topic, e.getKey()), Map.Entry::getValue)));
    }

    public void resetToEarliest(ClusterContext cluster, String groupId, String topic, Collection<Integer> partitions) throws Exception {
        resetTo(cluster, groupId, topic, partitions, OffsetSpec.earliest());
    }

    public void resetToLatest(ClusterContext cluster, String groupId, String topic, Collection<Integer> partitions) throws Exception {
        resetTo(cluster, groupId, topic, partitions, OffsetSpec.latest());
    }

    /** To the first record at or after the time (epoch ms); where there is none, to the log end. */
    public void resetToTimestamp(ClusterContext cluster, String groupId, String topic, Collection<Integer> partitions,
                                 long timestamp) throws Exception {
        resetTo(cluster, groupId, topic, partitions, OffsetSpec.forTimestamp(timestamp));
    }

    private void resetTo(ClusterContext cluster, String groupId, String topic, Collection<Integer> partitions,
                         OffsetSpec spec) throws Exception {
        Admin admin = adminClients.getClient(cluster);
        if (partitions == null) {
            // Null stands for the whole topic, so the partition numbers are read from the topic's
            // description.
            partitions = admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().stream()
                    .map(TopicPartitionInfo::partition)
                    .toList();
        }
        Map<TopicPartition, Long> offsets = offsetsOf(admin, partitions.stream()
                .collect(Collectors.toMap(p -> new TopicPartition(topic, p), p -> spec)));
        // no record at or after a timestamp gives -1
        List<TopicPartition> none = offsets.entrySet().stream().filter(e -> e.getValue() < 0).map(Map.Entry::getKey).toList();
        // Partitions left negative are asked again with latest, so a time after the last record
        // lands on the log end; a partition ending at offset 500 gets 500. putAll replaces only
        // those entries.
        if (!none.isEmpty()) {
            offsets.putAll(offsetsOf(admin, none.stream().collect(Collectors.toMap(Function.identity(), tp -> OffsetSpec.latest()))));
        }
        commit(admin, groupId, offsets);
    }

    private static Map<TopicPartition, Long> offsetsOf(Admin admin, Map<TopicPartition, OffsetSpec> request) throws Exception {
        // The call blocks for all answers, and one failing partition fails the whole call with an
        // ExecutionException.
        return admin.listOffsets(request).all().get().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
    }

    private static void commit(Admin admin, String groupId, Map<TopicPartition, Long> offsets) throws Exception {
        log.info("Setting offsets of group {}: {}", groupId, offsets);
        // All partitions go in one request. get blocks until the broker accepts the offsets and
        // throws if it refuses them.
        admin.alterConsumerGroupOffsets(groupId, offsets.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new OffsetAndMetadata(e.getValue())))).all().get();
    }
}
