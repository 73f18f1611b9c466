package app.registry;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The topic and record services, from AppDependencyFactory as the program builds them, on a
 * cluster at the broker the hosts script starts.
 */
final class LocalTopics {

    static final ClusterContext CLUSTER = new ClusterContext();
    static final ConfigService STATISTICS = service(ConfigService.class);
    static final TopicService TOPICS = service(TopicService.class);
    static final RecordService RECORDS = service(RecordService.class);

    static {
        CLUSTER.getClusterProperties().setName("local");
        CLUSTER.getClusterProperties().setBootstrapServers("127.0.0.1:19092");
        // connecting loads the statistics first
        STATISTICS.getClusterMetrics(CLUSTER).block();
    }

    private LocalTopics() {
    }

    static <T> T service(Class<T> type) {
        new AppDependencyFactory();
        return Injector.instantiateModelOrService(type);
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
