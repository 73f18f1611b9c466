package app.registry;

import app.settings.LayoutSettings;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import ct.net.LoggingConfig;
import ct.registry.DeserializationService;
import ct.registry.FeatureService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The topic and record services, built with the arguments AppDependencyFactory passes (the
 * settings at their defaults), on a cluster at the broker the hosts script starts.
 */
final class LocalTopics {

    static final ClusterContext CLUSTER = new ClusterContext();
    /** The display settings SettingsStore starts with (request, api and poll timeouts ...). */
    static final LayoutSettings SETTINGS = new LayoutSettings(30000, 60000, 1000, 10000, 30000, true, false, 10000, 30000, 10000, 30000);
    static final MetricsService ADMIN = new MetricsService(SETTINGS);
    static final MetricsStore STORE = new MetricsStore();
    static final ConfigService STATISTICS = new ConfigService(ADMIN, new FeatureService(), STORE);
    static final TopicService TOPICS = new TopicService(ADMIN, STORE);
    static final RecordService RECORDS = new RecordService(ADMIN, new DeserializationService(SETTINGS, new LoggingConfig()),
            new ConsumerGroupService(ADMIN), SETTINGS);

    static {
        CLUSTER.getClusterProperties().setName("local");
        CLUSTER.getClusterProperties().setBootstrapServers("127.0.0.1:19092");
        // connecting loads the statistics first
        STATISTICS.getClusterMetrics(CLUSTER).block();
    }

    private LocalTopics() {
    }

    static String newTopic(int partitions, Map<String, String> configs) {
        String name = "topic-" + UUID.randomUUID();
        TOPICS.createTopic(CLUSTER, TopicCreate.builder().name(name).partitions(partitions).replicationFactor(1).configs(configs).build()).block();
        return name;
    }

    /** Waits up to 15 s for the condition, which the cluster may need a moment to reach. */
    static void eventually(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "reached in time");
            Thread.sleep(100);
        }
    }

    /** The records of a read, in the order they came. */
    static List<ConsumedRecord> messages(Flux<ConsumedRecord> read) {
        return read.filter(e -> e.getType() == ConsumedRecord.EventType.MESSAGE).collectList().block();
    }
}
