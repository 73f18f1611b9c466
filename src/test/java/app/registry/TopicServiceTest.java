package app.registry;

import static app.registry.LocalTopics.CLUSTER;
import static app.registry.LocalTopics.RECORDS;
import static app.registry.LocalTopics.TOPICS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.logic.kafka.pt.exception.TopicNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.model.CleanupPolicy;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.RecordBuilder;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicConfig;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

/** The topic jobs against the local broker. */
class TopicServiceTest {

    static Optional<ClusterRef> config(TopicInfo2 topic, String name) {
        return topic.getConfigs().stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    static long messageCount(TopicInfo2 topic) {
        return topic.getPartitions().values().stream().mapToLong(p -> p.getNextOffset() - p.getFirstOffset()).sum();
    }

    static void send(String topic, int count) {
        RecordBuilder record = new RecordBuilder();
        record.setValue("v");
        RECORDS.sendRecords(CLUSTER, topic, record, count, 0).block();
    }

    @Test
    void createListDescribeAndDelete() throws Exception {
        String name = LocalTopics.newTopic(3, Map.of("cleanup.policy", "compact", "retention.ms", "123456"));
        TopicInfo2 topic = TOPICS.getTopic(CLUSTER, name).block();
        assertEquals(3, topic.getPartitionCount());
        assertEquals(1, topic.getReplicationFactor());
        assertEquals(1, topic.getMinInSyncReplicas());
        assertEquals(CleanupPolicy.COMPACT, topic.getCleanupPolicy());
        assertEquals(3, topic.getSegmentCount());
        assertFalse(topic.isInternal());
        ClusterRef retention = config(topic, "retention.ms").orElseThrow();
        assertEquals("123456", retention.getValue());
        assertEquals(ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG, retention.getSource());
        PartitionInfo3 partition = topic.getPartitions().get(2);
        assertEquals(2, partition.getId());
        assertEquals(1, partition.getLeader());
        assertEquals(1, partition.getReplicas().getFirst().getBrokerId());
        assertEquals(0L, partition.getNextOffset());

        assertTrue(TOPICS.listTopics(CLUSTER).block().stream().anyMatch(t -> t.getName().equals(name)));
        assertTrue(TOPICS.listTopics(CLUSTER).block().stream().anyMatch(t -> t.getName().equals("__consumer_offsets") && t.isInternal()));
        assertEquals(List.of(name), TOPICS.enrichTopics(CLUSTER, List.of(name)).block().stream().map(TopicInfo2::getName).toList());

        TOPICS.deleteTopic(CLUSTER, name).block();
        LocalTopics.eventually(() -> TOPICS.listTopics(CLUSTER).block().stream().noneMatch(t -> t.getName().equals(name)));
        assertThrows(TopicNotFoundException.class, () -> TOPICS.getTopic(CLUSTER, name).block());
    }

    @Test
    void readAndChangeSettings() {
        String name = LocalTopics.newTopic(1, Map.of("cleanup.policy", "compact"));
        List<ConfigEntry> configs = TOPICS.fetchTopicConfigs(CLUSTER, name).block();
        assertEquals("compact", configs.stream().filter(c -> c.name().equals("cleanup.policy")).findFirst().orElseThrow().value());
        assertTrue(configs.stream().anyMatch(c -> c.name().equals("segment.bytes") && c.source() != ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG));

        // the given configs become the overrides: retention.ms is set, cleanup.policy goes back to its default
        TopicInfo2 changed = TOPICS.createTopic(CLUSTER, name, Mono.just(TopicConfig.builder().configs(Map.of("retention.ms", "999000")).build())).block();
        assertEquals("999000", config(changed, "retention.ms").orElseThrow().getValue());
        assertEquals(ConfigEntry.ConfigSource.DEFAULT_CONFIG, config(changed, "cleanup.policy").orElseThrow().getSource());
        assertEquals(CleanupPolicy.DELETE, changed.getCleanupPolicy());
    }

    @Test
    void changePartitionCountAndReplicationFactor() {
        String name = LocalTopics.newTopic(1, Map.of());
        assertEquals(4, TOPICS.updatePartitionCount(CLUSTER, name, PartitionCountUpdate.builder().partitionCount(4).build()).block().getPartitionCount());
        assertEquals(4, TOPICS.getTopic(CLUSTER, name).block().getPartitionCount());
        assertEquals(1, TOPICS.updateReplicationFactor(CLUSTER, name, ReplicationUpdate.builder().replicationFactor(1).build()).block().getReplicationFactor());
        // one broker cannot hold two replicas
        assertThrows(IllegalArgumentException.class,
                () -> TOPICS.updateReplicationFactor(CLUSTER, name, ReplicationUpdate.builder().replicationFactor(2).build()).block());
    }

    @Test
    void clearAndRecreate() {
        String name = LocalTopics.newTopic(2, Map.of("retention.ms", "3600000"));
        send(name, 6);
        assertEquals(6, messageCount(TOPICS.getTopic(CLUSTER, name).block()));

        RECORDS.clearMessages(CLUSTER, name, List.of()).block();
        TopicInfo2 cleared = TOPICS.getTopic(CLUSTER, name).block();
        assertEquals(0, messageCount(cleared));
        assertTrue(cleared.getPartitions().values().stream().mapToLong(PartitionInfo3::getFirstOffset).sum() == 6);

        send(name, 3);
        TopicInfo2 recreated = TOPICS.recreateTopic(CLUSTER, name, true).block();
        assertEquals(2, recreated.getPartitionCount());
        assertEquals("3600000", config(recreated, "retention.ms").orElseThrow().getValue());
        assertEquals(0L, recreated.getPartitions().values().stream().mapToLong(PartitionInfo3::getNextOffset).sum());

        TopicInfo2 withoutOverrides = TOPICS.recreateTopic(CLUSTER, name, false).block();
        assertEquals(ConfigEntry.ConfigSource.DEFAULT_CONFIG, config(withoutOverrides, "retention.ms").orElseThrow().getSource());
    }

    @Test
    void missingTopic() {
        String name = "missing-" + System.nanoTime();
        assertThrows(TopicNotFoundException.class, () -> TOPICS.getTopic(CLUSTER, name).block());
        assertThrows(TopicNotFoundException.class, () -> TOPICS.fetchTopicConfigs(CLUSTER, name).block());
        assertThrows(TopicNotFoundException.class,
                () -> RECORDS.fetchMessages(CLUSTER, name, ConsumerOptions.create(SearchType.EARLIEST, name, List.of(), null, 10)).blockLast());
    }
}
