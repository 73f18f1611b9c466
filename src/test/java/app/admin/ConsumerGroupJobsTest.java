package app.admin;

import static app.admin.LocalKafka.cluster;
import static app.admin.LocalKafka.facade;
import static app.admin.LocalKafka.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupMemberDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupStateDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;
import ct.kafka.mapping.ConsumerGroupMapper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Consumer-group and offset jobs through ClusterFacade against the local broker. */
class ConsumerGroupJobsTest {

    final String group = "test-group-" + UUID.randomUUID();

    @BeforeAll
    static void setUp() throws Exception {
        LocalKafka.start();
    }

    static Map<TopicPartition, Long> offsets(String group) throws Exception {
        return ok(facade.getConsumer(cluster, group)).getOffsets();
    }

    @Test
    void listGroupsWithMembersTopicsAndLagAndShowOneGroup() throws Exception {
        String topic = LocalKafka.newTopic(2, 5, System.currentTimeMillis());
        try (var consumer = LocalKafka.member(group, topic, 2)) {
            consumer.commitSync(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(2),
                    new TopicPartition(topic, 1), new OffsetAndMetadata(3)));

            // the consumers table: members, topics and lag (3 + 2)
            List<ConsumerGroup> groups = ok(facade.getConsumers(cluster));
            ConsumerGroupBaseDTO row = groups.stream().filter(g -> g.getGroupId().equals(group))
                    .map(ConsumerGroupMapper::toGroupDescription).findFirst().orElseThrow();
            assertEquals(1, row.getMembersCount());
            assertEquals(1, row.getTopicCount());
            assertEquals(5L, row.getLag());
            assertEquals(ConsumerGroupStateDTO.STABLE, row.getState());
            assertEquals(1, row.getCoordinator().getId());
            assertTrue(ok(facade.getConsumerGroupNames(cluster)).contains(group));
            LocalKafka.fxSync();
            assertTrue(LocalKafka.view.getSchemas(cluster).stream().anyMatch(g -> g.getGroupId().equals(group)));

            // one group's details: its partitions with committed offset, log end, lag and member
            ConsumerGroupDTO details = ConsumerGroupMapper.toGroupDescriptionWithOffsets(ok(facade.getConsumer(cluster, group)));
            List<PartitionInfo2> partitions = details.getPartitions().stream()
                    .sorted(Comparator.comparing(PartitionInfo2::getPartition)).toList();
            assertEquals(List.of(2L, 3L), partitions.stream().map(PartitionInfo2::getOffset).toList());
            assertEquals(List.of(5L, 5L), partitions.stream().map(PartitionInfo2::getCommittedOffset).toList());
            assertEquals(List.of(3L, 2L), partitions.stream().map(PartitionInfo2::getLag).toList());
            assertEquals(consumer.groupMetadata().memberId(), partitions.getFirst().getConsumerId());
            assertEquals(5L, details.getTotalLag());

            // the topic's consumers
            ConsumerGroupMemberDTO reader = ok(facade.getTopicConsumers(cluster, topic)).getFirst();
            assertEquals(group, reader.getGroupId());
            assertEquals(5L, ConsumerGroupMapper.toMemberDescription(reader).getLag());
            assertEquals(1, ok(facade.getConsumerInfo(cluster, group, topic)).getMembersCount());

            // offsets of a group with members cannot be moved, nor the group deleted
            assertFalse(facade.resetToEarliestOffsets(cluster, group, topic, null).isSuccess());
            assertFalse(facade.deleteConsumerGroup(cluster, group).isSuccess());
        }
        assertTrue(ok(facade.deleteConsumerGroup(cluster, group)));
        assertFalse(ok(facade.getConsumerGroupNames(cluster)).contains(group));
        assertNull(ok(facade.getConsumer(cluster, group)));
        assertNull(ok(facade.getConsumerInfo(cluster, group, "any")));
    }

    @Test
    void resetOffsets() throws Exception {
        long first = System.currentTimeMillis() - 60_000;
        String topic = LocalKafka.newTopic(2, 5, first);
        TopicPartition p0 = new TopicPartition(topic, 0);
        TopicPartition p1 = new TopicPartition(topic, 1);

        assertTrue(ok(facade.tweakOffsets(cluster, group, topic, Map.of(0, 1L, 1, 4L))));
        assertEquals(Map.of(p0, 1L, p1, 4L), offsets(group));
        assertTrue(ok(facade.resetToEarliestOffsets(cluster, group, topic, null)));
        assertEquals(Map.of(p0, 0L, p1, 0L), offsets(group));
        assertTrue(ok(facade.resetToLatestOffsets(cluster, group, topic, List.of(1))));
        assertEquals(Map.of(p0, 0L, p1, 5L), offsets(group));
        // the first record at or after the time; none after it: the log end
        assertTrue(ok(facade.resetOffsetsToTimestamp(cluster, group, topic, null, first + 2500)));
        assertEquals(Map.of(p0, 3L, p1, 3L), offsets(group));
        assertTrue(ok(facade.resetOffsetsToTimestamp(cluster, group, topic, List.of(0), System.currentTimeMillis() + 3_600_000)));
        assertEquals(Map.of(p0, 5L, p1, 3L), offsets(group));

        assertFalse(facade.tweakOffsets(cluster, group, "missing-" + UUID.randomUUID(), Map.of(0, 1L)).isSuccess());
        ok(facade.deleteConsumerGroup(cluster, group));
    }

    @Test
    void deleteOffsetsOfOneTopic() throws Exception {
        String kept = LocalKafka.newTopic(1, 3, System.currentTimeMillis());
        String dropped = LocalKafka.newTopic(1, 3, System.currentTimeMillis());
        ok(facade.tweakOffsets(cluster, group, kept, Map.of(0, 2L)));
        ok(facade.tweakOffsets(cluster, group, dropped, Map.of(0, 1L)));

        assertTrue(ok(facade.deleteConsumerGroupOffsets(cluster, group, dropped)));
        assertEquals(Map.of(new TopicPartition(kept, 0), 2L), offsets(group));
        assertEquals(1, ConsumerGroupMapper.toGroupDescription(ok(facade.getConsumer(cluster, group))).getTopicCount());
        ok(facade.deleteConsumerGroup(cluster, group));
    }
}
