/*
 * Creates a one-partition topic, sets its replication factor to the value it already has and
 * checks the reported factor, then asks for 2. That must fail with IllegalArgumentException,
 * because the local setup has a single broker.
 */
package app.registry;

import static app.registry.LocalTopics.CLUSTER;
import static app.registry.LocalTopics.TOPICS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationUpdate;

import org.junit.jupiter.api.Test;

/**
 * The topic jobs against the local broker: only the replication factor of the Edit Topic dialog and
 * its rule, which TopicsViewTest (create, edit, settings, clear, re-create, delete) does not reach.
 */
class TopicServiceTest {

    @Test
    void changeReplicationFactor() {
        String name = LocalTopics.newTopic(1);
        // Setting the factor it already has must succeed, and the updated topic must report 1.
        assertEquals(1, TOPICS.updateReplicationFactor(CLUSTER, name, ReplicationUpdate.builder().replicationFactor(1).build()).block().getReplicationFactor());
        // one broker cannot hold two replicas
        assertThrows(IllegalArgumentException.class,
                () -> TOPICS.updateReplicationFactor(CLUSTER, name, ReplicationUpdate.builder().replicationFactor(2).build()).block());
    }
}
