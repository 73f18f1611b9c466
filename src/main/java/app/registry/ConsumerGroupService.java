/*
 * Wraps admin-client calls for consumer groups and turns the results into ConsumerGroup models.
 * describe does the core work: it describes the groups, reads their committed offsets, asks for
 * the latest offset of every partition they committed, and joins the three by group id. The
 * listing and the per-topic views build on describe, and fetchConsumer turns a not-found error
 * into null. Every admin future is waited on with get(), so failures surface as
 * ExecutionException.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupMemberDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupSortField;
import com.brabevex.kafkio.logic.kafka.pt.model.SortOrder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsOptions;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListGroupsOptions;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.GroupIdNotFoundException;

/**
 * Reads and deletes consumer groups through the cluster's admin client. Calls block until the
 * cluster answers and throw on failure.
 */
@Slf4j
@RequiredArgsConstructor
public class ConsumerGroupService {

    /**
     * Asked for the cluster's client on every call.
     */
    private final MetricsService adminClients;

    /** A listing not yet read: {@link #fetchAll()} sends the requests. */
    public interface Listing {
        /**
         * Lazy: nothing is sent until fetchAll, and each call sends fresh requests.
         */
        List<ConsumerGroup> fetchAll() throws Exception;
    }

    /** Every consumer group with its offsets; NAME is the only sort field. */
    public Listing listConsumers(ClusterContext cluster, ConsumerGroupSortField sortField, SortOrder order) {
        // Sorts by group id only; DESC reverses that order, and any other value keeps it
        // ascending.
        Comparator<ConsumerGroup> byName = Comparator.comparing(ConsumerGroup::getGroupId);
        // The name listing and the describe pass both run inside fetchAll, so both kinds of error
        // surface there.
        return () -> describe(cluster, listConsumerGroupNames(cluster)).stream()
                .sorted(order == SortOrder.DESC ? byName.reversed() : byName)
                .toList();
    }

    public List<String> listConsumerGroupNames(ClusterContext cluster) throws Exception {
        // Only groups matching forConsumerGroups are listed, and their ids come back sorted.
        return adminClients.getClient(cluster).listGroups(ListGroupsOptions.forConsumerGroups()).all().get().stream()
                .map(GroupListing::groupId)
                .sorted()
                .toList();
    }

    /** The group, or null when the cluster no longer knows it. */
    public ConsumerGroup fetchConsumer(ClusterContext cluster, String groupId) throws Exception {
        try {
            // A failure comes out of describe as an ExecutionException from the admin future;
            // getFirst takes the single description.
            return describe(cluster, List.of(groupId)).getFirst();
        } catch (ExecutionException e) {
            // Only a not-found cause becomes null; any other failure is rethrown unchanged.
            if (e.getCause() instanceof GroupIdNotFoundException) {
                return null;
            }
            throw e;
        }
    }

    public void deleteGroup(ClusterContext cluster, String groupId) throws Exception {
        // Blocks until the broker confirms; a failure is thrown as ExecutionException from get.
        adminClients.getClient(cluster).deleteConsumerGroups(List.of(groupId)).all().get();
    }

    /** Deletes the offsets the group committed for the topic's partitions. */
    public void deleteOffsets(ClusterContext cluster, String groupId, String topic) throws Exception {
        Admin admin = adminClients.getClient(cluster);
        // Picks only the partitions of the named topic that the group has committed, so offsets on
        // other topics stay.
        Set<TopicPartition> partitions = admin.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata().get()
                .keySet().stream()
                .filter(tp -> tp.topic().equals(topic))
                .collect(Collectors.toSet());
        admin.deleteConsumerGroupOffsets(groupId, partitions).all().get();
    }

    /** The groups that read the topic, each summed up for that topic. */
    public List<ConsumerGroupMemberDTO> listTopicConsumers(ClusterContext cluster, String topic) throws Exception {
        // Describes every group, then keeps those that toTopicConsumer does not reject; the order
        // follows the description map, not the sorted names.
        return describe(cluster, listConsumerGroupNames(cluster)).stream()
                .map(group -> toTopicConsumer(group, topic))
                .filter(Objects::nonNull)
                .toList();
    }

    /** The group summed up for the topic; null when the group is gone or does not read the topic. */
    public ConsumerGroupMemberDTO getMemberInfo(ClusterContext cluster, String groupId, String topic) throws Exception {
        ConsumerGroup group = fetchConsumer(cluster, groupId);
        // A vanished group gives null without checking the topic.
        return group == null ? null : toTopicConsumer(group, topic);
    }

    private List<ConsumerGroup> describe(ClusterContext cluster, Collection<String> groupIds) throws Exception {
        Admin admin = adminClients.getClient(cluster);
        // Authorized operations are requested so that each group carries them.
        Map<String, ConsumerGroupDescription> descriptions = admin.describeConsumerGroups(groupIds,
                new DescribeConsumerGroupsOptions().includeAuthorizedOperations(true)).all().get();
        // Each id gets a default spec, which asks for the group's offsets on all partitions it
        // committed.
        Map<String, Map<TopicPartition, OffsetAndMetadata>> committed = admin.listConsumerGroupOffsets(groupIds.stream()
                .collect(Collectors.toMap(Function.identity(), id -> new ListConsumerGroupOffsetsSpec()))).all().get();
        // a partition without a committed offset is listed with null
        Map<String, Map<TopicPartition, Long>> offsets = new HashMap<>();
        // Null entries are dropped, so they neither count as committed nor get a log-end lookup.
        committed.forEach((id, byPartition) -> offsets.put(id, byPartition.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()))));
        Map<TopicPartition, Long> logEnds = new HashMap<>();
        // Asks once for the latest offset of the union of all groups' committed partitions.
        // distinct is needed because toMap throws on a duplicate key, such as a partition shared
        // by two groups.
        admin.listOffsets(offsets.values().stream().flatMap(m -> m.keySet().stream()).distinct()
                        .collect(Collectors.toMap(Function.identity(), tp -> OffsetSpec.latest())))
                .all().get()
                .forEach((tp, info) -> logEnds.put(tp, info.offset()));

        return descriptions.values().stream().map(d -> {
            // A group missing from the offsets answer gets an empty map, so it shows no offsets
            // and no lag.
            Map<TopicPartition, Long> groupOffsets = offsets.getOrDefault(d.groupId(), Map.of());
            // offsets holds each committed offset, and committedOffsets holds the log-end offset
            // for the same partitions; generation is null when the description has no group epoch.
            return ConsumerGroup.builder()
                    .groupId(d.groupId())
                    .members(d.members().stream()
                            .map(m -> new ConsumerGroup.Member(m.consumerId(), m.clientId(), m.host(),
                                    m.assignment().topicPartitions()))
                            .toList())
                    .partitionAssignor(d.partitionAssignor())
                    .groupType(d.type())
                    .simpleConsumerGroup(d.isSimpleConsumerGroup())
                    .state(d.state())
                    .coordinator(d.coordinator())
                    .authorizedOperations(d.authorizedOperations())
                    .offsets(groupOffsets)
                    .committedOffsets(groupOffsets.keySet().stream().collect(Collectors.toMap(Function.identity(), logEnds::get)))
                    .generation(d.groupEpoch().orElse(null))
                    .build();
        }).toList();
    }

    private static ConsumerGroupMemberDTO toTopicConsumer(ConsumerGroup group, String topic) {
        // A member counts toward the topic when its assignment has any partition of that topic.
        List<ConsumerGroup.Member> members = group.getMembers().stream()
                .filter(m -> m.getPartitions().stream().anyMatch(tp -> tp.topic().equals(topic)))
                .toList();
        List<TopicPartition> committed = group.getOffsets().keySet().stream().filter(tp -> tp.topic().equals(topic)).toList();
        // A group with neither an assigned member nor a committed offset on the topic does not
        // read it.
        if (members.isEmpty() && committed.isEmpty()) {
            return null;
        }
        // lag sums the log end minus the committed offset over the topic's committed partitions:
        // committed 40 at log end 100 plus committed 10 at log end 10 gives 60.
        return ConsumerGroupMemberDTO.builder()
                .groupId(group.getGroupId())
                .membersCount(members.size())
                .partitionAssignor(group.getPartitionAssignor())
                .simpleConsumerGroup(group.isSimpleConsumerGroup())
                .groupType(group.getGroupType())
                .state(group.getState())
                .coordinator(group.getCoordinator())
                .lag(committed.stream().mapToLong(tp -> group.getCommittedOffsets().get(tp) - group.getOffsets().get(tp)).sum())
                .build();
    }
}
