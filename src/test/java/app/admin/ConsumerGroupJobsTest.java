/*
 * Each test makes its own topic on the shared broker and drives ClusterFacade with a random group.
 * Offsets are checked through getConsumer after each step. One test shows that a group with a live
 * member cannot be deleted, and that after deletion the group reads as null. The other moves
 * chosen partitions only, and resets to a time past every record.
 */
package app.admin;

import static app.admin.LocalKafka.cluster;
import static app.admin.LocalKafka.facade;
import static app.admin.LocalKafka.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Consumer-group and offset jobs through ClusterFacade against the local broker: only what
 * ConsumersViewTest does not reach. Its reset dialog moves every partition and to a time that has
 * records; it deletes groups without members only, and never reads a group that is gone.
 */
class ConsumerGroupJobsTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh group name.
     */
    final String group = "test-group-" + UUID.randomUUID();

    @BeforeAll
    static void setUp() throws Exception {
        LocalKafka.start();
    }

    /**
     * Reads the group's committed offsets through the facade, keyed by partition.
     */
    static Map<TopicPartition, Long> offsets(String group) throws Exception {
        return ok(facade.getConsumer(cluster, group)).getOffsets();
    }

    @Test
    void aGroupWithMembersIsNotDeletedAndAGoneGroupReadsAsNone() throws Exception {
        String topic = LocalKafka.newTopic(1, 1, System.currentTimeMillis());
        // The open member keeps the group non-empty, so the delete must fail; closing it at the
        // end of the block lets the next delete succeed.
        try (var consumer = LocalKafka.member(group, topic, 1)) {
            assertFalse(facade.deleteConsumerGroup(cluster, group).isSuccess());
        }
        assertTrue(ok(facade.deleteConsumerGroup(cluster, group)));
        // A group that is gone reads as null, not as an error.
        assertNull(ok(facade.getConsumer(cluster, group)));
        assertNull(ok(facade.getConsumerInfo(cluster, group, topic)));
    }

    @Test
    void resetOfChosenPartitionsAndToATimeWithoutRecords() throws Exception {
        // Two partitions of five records each: offsets 0 to 4, so each partition's log end is 5.
        String topic = LocalKafka.newTopic(2, 5, System.currentTimeMillis());
        TopicPartition p0 = new TopicPartition(topic, 0);
        TopicPartition p1 = new TopicPartition(topic, 1);

        // Commits partition 0 at 1 and partition 1 at 4, which also creates the group.
        ok(facade.tweakOffsets(cluster, group, topic, Map.of(0, 1L, 1, 4L)));
        // Only partition 1 moves, from 4 to its log end 5; partition 0 keeps 1.
        assertTrue(ok(facade.resetToLatestOffsets(cluster, group, topic, List.of(1))));
        assertEquals(Map.of(p0, 1L, p1, 5L), offsets(group));
        // no record at or after the time: the log end
        assertTrue(ok(facade.resetOffsetsToTimestamp(cluster, group, topic, List.of(0), System.currentTimeMillis() + 3_600_000)));
        assertEquals(Map.of(p0, 5L, p1, 5L), offsets(group));
        // Deletes the group so it does not outlive the test.
        ok(facade.deleteConsumerGroup(cluster, group));
    }
}
