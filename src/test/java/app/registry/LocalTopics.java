/*
 * Sets up one cluster at the local broker and the services the registry tests share. The static
 * block names the cluster, points it at BOOTSTRAP and loads its metrics before any test runs, and
 * newTopic gives each caller a topic of its own.
 */
package app.registry;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.UUID;

/**
 * The topic and record services, from AppDependencyFactory as the program builds them, on a
 * cluster at the broker the hosts script starts.
 */
final class LocalTopics {

    static final ClusterContext CLUSTER = new ClusterContext();
    /**
     * Static fields are set in the order written, so all three services exist before the static
     * block below uses STATISTICS.
     */
    static final ConfigService STATISTICS = service(ConfigService.class);
    static final TopicService TOPICS = service(TopicService.class);
    static final RecordService RECORDS = service(RecordService.class);

    static {
        CLUSTER.getClusterProperties().setName("local");
        CLUSTER.getClusterProperties().setBootstrapServers(GuiTestSupport.BOOTSTRAP);
        // connecting loads the statistics first
        STATISTICS.getClusterMetrics(CLUSTER).block();
    }

    private LocalTopics() {
    }

    static <T> T service(Class<T> type) {
        new AppDependencyFactory();
        return Injector.instantiateModelOrService(type);
    }

    static String newTopic(int partitions) {
        // A random name keeps topics apart across tests and across runs on the same broker;
        // replication factor 1 fits the single local broker.
        String name = "topic-" + UUID.randomUUID();
        TOPICS.createTopic(CLUSTER, TopicCreate.builder().name(name).partitions(partitions).replicationFactor(1).build()).block();
        return name;
    }
}
