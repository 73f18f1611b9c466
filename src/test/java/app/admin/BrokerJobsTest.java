package app.admin;

import static app.admin.LocalKafka.cluster;
import static app.admin.LocalKafka.facade;
import static app.admin.LocalKafka.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.testing.BrokerDetails;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfoDTO;

import java.util.List;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Broker jobs through ClusterFacade and the statistics service against the local one-node broker. */
class BrokerJobsTest {

    static final String SETTING = "log.cleaner.backoff.ms";

    @BeforeAll
    static void setUp() throws Exception {
        LocalKafka.start();
    }

    static BrokerConfigDTO setting(String name) throws Exception {
        return ok(facade.getBrokers(cluster)).getFirst().getConfigs().stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void listBrokersWithStatisticsAndLogDirs() throws Exception {
        String topic = LocalKafka.newTopic(3, 2, System.currentTimeMillis());
        BrokerInfoDTO stats = ok(LocalKafka.statistics.getBrokerInfo(cluster));
        assertEquals("local", stats.getClusterName());
        assertEquals(1, stats.getBrokerCount());
        assertEquals(1, stats.getLiveBrokerCount());
        assertEquals(1, stats.getControllerId());
        assertTrue(stats.getTopicCount() >= 1 && stats.getPartitionCount() >= 3);
        assertEquals(stats.getPartitionCount(), stats.getOnlinePartitions());
        assertEquals(0, stats.getOfflinePartitions());
        assertEquals(0, stats.getUnderReplicatedCount());
        assertEquals(stats.getPartitionCount(), stats.getInSyncReplicaCount());
        assertEquals(0, stats.getOutOfSyncCount());
        assertTrue(stats.getTotalDiskBytes() >= stats.getUsedDiskBytes() && stats.getUsedDiskBytes() > 0);

        List<BrokerDetails> brokers = ok(facade.getBrokers(cluster));
        assertEquals(1, brokers.size());
        BrokerDetails broker = brokers.getFirst();
        assertEquals(1, broker.getBroker().getId());
        assertEquals("127.0.0.1", broker.getBroker().getHost());
        assertEquals(19092, broker.getBroker().getPort());
        // one broker leads and holds every partition: no skew
        assertEquals(stats.getPartitionCount(), broker.getBroker().getLeaderCount());
        assertEquals(stats.getPartitionCount(), broker.getBroker().getReplicaCount());
        assertEquals(0.0, broker.getBroker().getReplicaSkew());
        assertEquals(stats.getPartitionCount(), broker.getDiskUsage().getSegmentCount());
        assertTrue(broker.getDiskUsage().getSegmentSize() > 0);
        assertEquals(1, broker.getLogDirs().size());
        assertNotNull(broker.getLogDirs().getFirst().getName());
        assertEquals(3, broker.getLogDirs().getFirst().getTopics().stream()
                .filter(t -> t.getName().equals(topic)).findFirst().orElseThrow().getPartitions().size());
        LocalKafka.fxSync();
        assertEquals(1, LocalKafka.view.getTopics(cluster).size());
    }

    @Test
    void readAndChangeBrokerSetting() throws Exception {
        BrokerConfigDTO before = setting(SETTING);
        assertEquals(ConfigEntry.ConfigSource.DEFAULT_CONFIG, before.getSource());
        assertFalse(before.isReadOnly());
        try {
            assertTrue(ok(facade.updateBrokerConfig(cluster, 1, SETTING, "16000", true)));
            LocalKafka.eventually(() -> setting(SETTING).getValue().equals("16000"));
            assertEquals(ConfigEntry.ConfigSource.DYNAMIC_BROKER_CONFIG, setting(SETTING).getSource());
        } finally {
            // deleting the setting brings back the default
            assertTrue(ok(facade.updateBrokerConfig(cluster, 1, SETTING, null, false)));
        }
        LocalKafka.eventually(() -> setting(SETTING).getValue().equals(before.getValue()));
        assertEquals(ConfigEntry.ConfigSource.DEFAULT_CONFIG, setting(SETTING).getSource());

        // a read-only setting cannot be changed while the broker runs
        assertTrue(setting("log.dirs").isReadOnly());
        assertFalse(facade.updateBrokerConfig(cluster, 1, "log.dirs", "/tmp/elsewhere", true).isSuccess());
    }
}
