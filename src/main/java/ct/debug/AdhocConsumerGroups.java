/*
 * Creates a user-chosen number of Kafka consumer groups on the active cluster. It asks in turn for
 * a topic, a group count and a consumers-per-group count, and if any prompt yields no value,
 * nothing further happens. Each group gets one id that all its consumers share. Each consumer is
 * built on the calling thread, then subscribes, polls once and commits on a pool thread. The
 * calling thread waits a bounded time for the pool, keeps the consumers open for five seconds,
 * then closes every consumer it created, also after an interruption.
 */
package ct.debug;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.util.RandomUtil;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.MainMenu;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;
import app.kafka.KafkaSecurityConfigs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

@Slf4j
public class AdhocConsumerGroups extends ActionBase<AdhocConsumerGroups> {
    /**
     * Gives access to the cluster state, which holds the active cluster, and to the dialog host;
     * execute only reads it.
     */
    private final KafkIoServices stateManager;

    public AdhocConsumerGroups(MainMenu mainMenu, KafkIoServices stateManager) {
        super(mainMenu);
        this.stateManager = stateManager;
    }

    @Override
    public void execute() {
        // The active cluster is read once up front; if there is none, only an error dialog is
        // shown.
        Optional<ClusterContext> activeCluster = stateManager.getStateManager().getActiveCluster().getValue();
        DialogHost dialogUtil = stateManager.getDialogHost();

        activeCluster.ifPresentOrElse(clusterContext -> {
            // Get topic name first
            dialogUtil.askText(null, "Consumer Groups", "Topic name:", "test-topic")
                    .ifPresent(topicName -> {

                        // Get number of consumer groups
                        dialogUtil.askText(null, "Consumer Groups", "Number of consumer groups:", "5")
                                .ifPresent(groupCountStr -> {

                                    // Get consumers per group
                                    dialogUtil.askText(null, "Consumer Groups", "Consumers per group:", "3")
                                            .ifPresent(consumersPerGroupStr -> {

                                                // Both counts come straight from the dialog text;
                                                // non-numeric input makes Integer.parseInt throw
                                                // NumberFormatException before any consumer or pool
                                                // exists.
                                                int groupCount = Integer.parseInt(groupCountStr);
                                                int consumersPerGroup = Integer.parseInt(consumersPerGroupStr);
                                                String groupIdPrefix = "test-consumer-group-adhoc-";

                                                // Every consumer created is collected here so the
                                                // finally block can close all of them, including
                                                // those whose join task failed.
                                                List<KafkaConsumer<String, String>> consumers = new ArrayList<>();
                                                // One thread per consumer lets all joins run at
                                                // once, e.g. 5 groups times 3 consumers gives 15
                                                // threads; a product of zero makes
                                                // newFixedThreadPool throw IllegalArgumentException.
                                                ExecutorService executor = Executors.newFixedThreadPool(groupCount * consumersPerGroup);

                                                log.info("Creating {} consumer groups with {} consumers each for topic '{}'",
                                                        groupCount, consumersPerGroup, topicName);

                                                // The elapsed time logged later covers consumer
                                                // creation plus the bounded wait for join tasks, not
                                                // the five-second hold that follows.
                                                long startTime = System.currentTimeMillis();

                                                try {
                                                    // Create consumers for each group
                                                    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                                                        // A new suffix is drawn once per group, outside the
                                                        // inner loop, so all consumers of one outer
                                                        // iteration share the same group id and join it as
                                                        // members.
                                                        String groupId = groupIdPrefix + RandomUtil.randomString(6);

                                                        for (int consumerIndex = 0; consumerIndex < consumersPerGroup; consumerIndex++) {
                                                            // Effectively final copies are needed for capture by
                                                            // the submitted lambda, which can run after the loop
                                                            // variables have moved on.
                                                            final int finalGroupIndex = groupIndex;
                                                            final int finalConsumerIndex = consumerIndex;
                                                            final String finalGroupId = groupId;

                                                            // Create consumer properties
                                                            Properties props = new Properties();
                                                            ClusterContext finalClusterContext = clusterContext;
                                                            // Cluster security settings are applied first and
                                                            // the explicit properties below are set afterwards,
                                                            // so on any shared key the explicit values win.
                                                            KafkaSecurityConfigs.applySecurity(finalClusterContext.getClusterProperties(), props);
                                                            props.setProperty("bootstrap.servers", finalClusterContext.getClusterProperties().getBootstrapServers());
                                                            props.setProperty("group.id", finalGroupId);
                                                            // A group with no committed offsets starts reading
                                                            // at the beginning of each partition.
                                                            props.setProperty("auto.offset.reset", "earliest");
                                                            props.setProperty("key.deserializer", StringDeserializer.class.getName());
                                                            props.setProperty("value.deserializer", StringDeserializer.class.getName());
                                                            // Auto commit is off because each consumer commits
                                                            // explicitly, once, in its join task.
                                                            props.setProperty("enable.auto.commit", "false");
                                                            props.setProperty("session.timeout.ms", "10000"); // Shorter session timeout
                                                            props.setProperty("heartbeat.interval.ms", "3000"); // Frequent heartbeats

                                                            // Create consumer
                                                            KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
                                                            // The consumer is recorded before submission so the
                                                            // finally block closes it even if submit or the task
                                                            // fails.
                                                            consumers.add(consumer);

                                                            // Join the group on an executor thread
                                                            executor.submit(() -> {
                                                                // Subscribe only registers interest; the poll makes
                                                                // the consumer contact the coordinator and join the
                                                                // group, and commitSync then records its positions
                                                                // under that group id.
                                                                try {
                                                                    // Subscribe to topic
                                                                    consumer.subscribe(List.of(topicName));

                                                                    // Initial poll
                                                                    consumer.poll(Duration.ofMillis(1000));

                                                                    // Commit synchronously
                                                                    consumer.commitSync();

                                                                    // Success is logged at debug level; failures are
                                                                    // caught and logged at warn below, so one failing
                                                                    // consumer does not stop the others.
                                                                    log.debug("Consumer {}-{} joined group '{}'",
                                                                            finalGroupIndex, finalConsumerIndex, groupId);

                                                                } catch (Exception e) {
                                                                    log.warn("Consumer {}-{} failed to join group '{}': {}",
                                                                            finalGroupIndex, finalConsumerIndex, groupId, e.getMessage());
                                                                }
                                                            });
                                                        }

                                                        // Progress is logged for group indexes 0, 5, 10 and
                                                        // so on, which prints 1, 6, 11 created so far.
                                                        if (groupIndex % 5 == 0) {
                                                            log.info("Created {} consumer groups so far...", groupIndex + 1);
                                                        }
                                                    }

                                                    // Shut down the executor and wait up to 10 seconds for the join tasks
                                                    executor.shutdown();
                                                    // Waits at most ten seconds for outstanding join
                                                    // tasks; the boolean result is not checked, so
                                                    // execution continues after the timeout either way.
                                                    executor.awaitTermination(10, TimeUnit.SECONDS);

                                                    long endTime = System.currentTimeMillis();
                                                    log.info("Created {} consumer groups with {} consumers each in {} ms",
                                                            groupCount, consumersPerGroup, (endTime - startTime));

                                                    // Keep consumers alive for a few seconds
                                                    Thread.sleep(5000);

                                                } catch (InterruptedException e) {
                                                    // Restores the interrupt flag for callers; the
                                                    // return still runs the finally block, so consumers
                                                    // are closed after an interruption too.
                                                    Thread.currentThread().interrupt();
                                                    log.error("Consumer group creation interrupted", e);
                                                    return;
                                                } finally {
                                                    // Close all consumers
                                                    log.info("Closing {} consumers...", consumers.size());
                                                    // Each close has its own try so one failing close
                                                    // does not skip the remaining consumers.
                                                    for (KafkaConsumer<String, String> consumer : consumers) {
                                                        try {
                                                            consumer.close();
                                                        } catch (Exception e) {
                                                            log.warn("Error closing consumer: {}", e.getMessage());
                                                        }
                                                    }
                                                    log.info("All consumers closed.");
                                                }
                                            });
                                });
                    });
        }, () -> dialogUtil.showError(getOwnerWindow(), "Create Consumer Groups", "No active cluster context found."));
    }
}
