/*
 * Shared fixture for this package's tests. start builds the services once per JVM and loads the
 * cluster's statistics, and every other member needs it to have run. Tests reach the static fields
 * through static imports. newTopic writes a known layout of records, member gives a group a live
 * consumer, and ok unwraps results.
 */
package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;

import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.gui.GuiTestSupport;

import app.registry.MetricsService;
import app.result.Result;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The services of the consumer-group and ACL jobs, from AppDependencyFactory as the program
 * builds them, on a cluster at the broker the hosts script starts (127.0.0.1:19092).
 */
final class LocalKafka {

    static final String BOOTSTRAP = GuiTestSupport.BOOTSTRAP;
    static ClusterContext cluster;
    static MetricsService adminClients;
    static ClusterFacade facade;
    static BrokerService statistics;
    static AclService acls;

    private LocalKafka() {
    }

    /** Builds the services once and loads the cluster's statistics, as connecting does. */
    static synchronized void start() throws Exception {
        // facade marks that setup has already run; later calls, from any test class, return at
        // once. synchronized keeps two callers from building the services twice.
        if (facade != null) {
            return;
        }
        try {
            // The toolkit can be started only once per JVM; the catch covers a test that started
            // it first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        new AppDependencyFactory();
        adminClients = instantiateModelOrService(MetricsService.class);
        facade = instantiateModelOrService(ClusterFacade.class);
        statistics = instantiateModelOrService(BrokerService.class);
        acls = instantiateModelOrService(AclService.class);
        cluster = new ClusterContext();
        cluster.getClusterProperties().setName("local");
        cluster.getClusterProperties().setBootstrapServers(BOOTSTRAP);
        // Through ok a failed load throws, so start fails when the broker cannot be reached.
        ok(statistics.getStatistics(cluster));
    }

    /**
     * Returns the value, or throws the CtFxException carried by a failed Result.
     */
    static <T> T ok(Result<T> result) throws CtFxException {
        return result.throwIfFailed().getValue();
    }

    /** A new topic whose partitions each get the records "0".."n-1", one second apart, the first at the given time. */
    static String newTopic(int partitions, int recordsPerPartition, long firstTimestamp) throws Exception {
        String topic = "test-" + UUID.randomUUID();
        // Replication factor 1 suits a single broker; get() waits until the topic exists.
        adminClients.getClient(cluster).createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
        // Each send waits on get(), so all records are written, in order, before the topic is
        // returned; try-with-resources closes the producer.
        try (var producer = new KafkaProducer<>(Map.<String, Object>of("bootstrap.servers", BOOTSTRAP),
                new StringSerializer(), new StringSerializer())) {
            for (int p = 0; p < partitions; p++) {
                for (int i = 0; i < recordsPerPartition; i++) {
                    // Partition and timestamp are set explicitly. Example: newTopic(2, 5, t)
                    // writes values "0".."4" with keys "k0".."k4" to each partition at t to t +
                    // 4000 ms, at offsets 0 to 4.
                    producer.send(new ProducerRecord<>(topic, p, firstTimestamp + i * 1000L, "k" + i, String.valueOf(i))).get();
                }
            }
        }
        return topic;
    }

    /** A consumer in the group that has joined it and been assigned the topic's partitions. */
    static KafkaConsumer<String, String> member(String group, String topic, int partitions) {
        // Auto commit is off, so the member commits no offsets the tests would then read.
        var consumer = new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", BOOTSTRAP, "group.id", group,
                "enable.auto.commit", "false"), new StringDeserializer(), new StringDeserializer());
        consumer.subscribe(List.of(topic));
        // Polling drives the group join; the loop gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        while (consumer.assignment().size() < partitions && System.currentTimeMillis() < end) {
            consumer.poll(Duration.ofMillis(200));
        }
        // Fails the calling test if the assignment never arrives. The caller owns the consumer and
        // must close it.
        assertTrue(consumer.assignment().size() == partitions, "consumer joined the group");
        return consumer;
    }
}
