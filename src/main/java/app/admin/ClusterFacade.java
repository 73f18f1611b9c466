/*
 * Gives the application one entry point for cluster work: reading messages, managing topics,
 * offsets, consumer groups and broker settings, and testing connections. Most operations call one
 * injected service, block on its reactive result, and wrap the value, or any exception under a
 * fixed KafkaException message, in a Result. Several reads (topic lists, topic configs, a consumer
 * group, all consumer groups, brokers) and topic creation also push their data to the
 * ClusterStateManager through Platform.runLater. Message reading goes through buildMessageFlux,
 * which both consume and poll use. The validate methods return ConnectionTestResult values that
 * record how many client tests ran and which one failed.
 */
package app.admin;

import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.cluster.topic.messages.dump.DumpTask;
import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.exception.TopicNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.model.ApplicationPropertyValidationDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerDiskUsageDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupSortField;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DiskUsageResponse;
import com.brabevex.kafkio.logic.kafka.pt.model.RecordBuilder;
import com.brabevex.kafkio.logic.kafka.pt.model.SortOrder;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupMemberDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountResult;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationResult;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicConfig;
import com.brabevex.kafkio.logic.kafka.pt.model.ProgressInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.TransactionalRecordBuilder;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.Security;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import app.registry.BrokerDiskService;
import ct.service.BrokerService;
import app.registry.ConsumerGroupService;
import app.registry.MetricsService;
import app.registry.OffsetService;
import app.registry.RecordService;
import app.registry.SchemaRegistryService;
import app.registry.TopicService;
import app.registry.ConfigService;

import app.settings.ConfigurationModel;

import app.result.Result;

import app.testing.BrokerDetails;
import app.testing.ConnectionTestResult;

import app.validation.PollResult;
import app.validation.ValidationRunner;

import ct.clusters.ClientFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.RecordMetadata;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Holds only the final collaborators assigned in the constructor; every method keeps its working
 * data in locals, so the public methods need no particular call order.
 */
@Slf4j
public class ClusterFacade {

    /**
     * Receives fetched topics, topic configs, consumer groups and brokers; each update is queued
     * with Platform.runLater, so it runs on the JavaFX application thread after the calling method
     * may already have returned.
     */
    private final ClusterStateManager view;
    /**
     * Supplies the logging, display and cache configuration handed to the clients built during
     * connection tests, and the display settings for the Kafka test.
     */
    private final ConfigurationModel settings;
    private final BrokerDiskService diskUsageService;
    private final BrokerService brokerService;
    private final ConfigService configService;
    private final MetricsService metricsService;
    private final TopicService topicService;
    private final RecordService recordService;
    private final ConsumerGroupService consumerGroupService;
    private final SchemaRegistryService ksqlService;
    private final OffsetService offsetService;

    /**
     * Stores each collaborator as given; nothing is checked or called here.
     */
    public ClusterFacade(
            final BrokerDiskService diskUsageService,
            final BrokerService brokerService,
            final TopicService topicService,
            final RecordService recordService,
            final ConsumerGroupService consumerGroupService,
            final OffsetService offsetService,
            final SchemaRegistryService ksqlService,
            final ConfigService configService,
            final MetricsService metricsService,
            final ClusterStateManager view,
            final ConfigurationModel settings) {
        this.view = view;
        this.settings = settings;
        this.ksqlService = ksqlService;
        this.diskUsageService = diskUsageService;
        this.brokerService = brokerService;
        this.configService = configService;
        this.metricsService = metricsService;
        this.topicService = topicService;
        this.recordService = recordService;
        this.consumerGroupService = consumerGroupService;
        this.offsetService = offsetService;
    }

    /**
     * Returns the flux without subscribing, so the cluster is not contacted until the caller
     * subscribes; only the topic name is taken from topicInfo.
     */
    public final Flux<ConsumedRecord> consume(
            final KafkaConsumerClient kafkaConsumerClient,
            final ClusterContext clusterContext,
            final TopicInfo2 topicInfo) {
        return buildMessageFlux(kafkaConsumerClient, clusterContext, topicInfo.getName());
    }

    /**
     * Drains the same flux that consume returns on the calling thread and gathers the results into
     * one PollResult; any failure, including one raised inside the stream, becomes a Result
     * holding "Could not get messages".
     */
    @Deprecated
    public final Result<PollResult> poll(
            final DumpTask dumpTask,
            final KafkaConsumerClient kafkaConsumerClient,
            final ClusterContext clusterContext,
            final TopicInfo2 topic) {
        try {
            // The lambda below cannot assign a local, so the latest CONSUMING progress is kept
            // here; it stays null when no such event arrives.
            AtomicReference<ProgressInfo> progress = new AtomicReference<>();
            ArrayList<ConsumedRecord> consumedMessages = new ArrayList<>();
            ConsumedRecord lastEvent = buildMessageFlux(
                    kafkaConsumerClient,
                    clusterContext,
                    topic.getName())
                    .doOnNext(event -> {
                        // Only MESSAGE events are kept as data; CONSUMING events update progress,
                        // and other types only count toward the last event returned by blockLast.
                        if (event.getType().equals(ConsumedRecord.EventType.MESSAGE)) {
                            consumedMessages.add(event);
                        }

                        if (event.getType().equals(ConsumedRecord.EventType.CONSUMING)) {
                            progress.set(event.getProgress());

                            // dumpTask is optional; when it is null, progress is still tracked but
                            // no status text is built.
                            if (dumpTask != null) {
                                // With a filter the text shows matches against records checked,
                                // e.g. 12 kept messages gives "Matched: 12 | Checked: " followed
                                // by the formatted progress count; without a filter it starts
                                // "Messages: ". The data size is formatted from the progress bytes
                                // with one as the second argument.
                                String matchedOrChecked = kafkaConsumerClient.hasFilter()
                                        ? "Matched: " + consumedMessages.size() + " | Checked: "
                                        : "Messages: ";
                                String message = matchedOrChecked + TextUtils.formatNumber(event.getProgress().getCount());

                                String status = message + " | Data: " + ByteSizeFormatter.format(event.getProgress().getBytes().longValue(), 1);
                                dumpTask.updateMessage(status);
                            }
                        }
                    })
                    .blockLast();

            // The cursor comes only from the final event, so an empty stream yields a null cursor
            // alongside a possibly null progress.
            CompletionInfo cursor = lastEvent != null ? lastEvent.getCursor() : null;

            var data = PollResult.builder()
                    .progress(progress.get())
                    .cursor(cursor)
                    .messages(consumedMessages)
                    .build();

            return new Result<>(data);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get messages", e));
        }
    }

    /**
     * Chooses between two recordService.fetchMessages overloads depending on whether the client
     * already carries a ConsumerOptions object; the returned flux is not subscribed here.
     */
    private Flux<ConsumedRecord> buildMessageFlux(
            final KafkaConsumerClient kafkaConsumerClient,
            final ClusterContext clusterContext,
            final String topicName) {
        Flux<ConsumedRecord> response;

        // Without prepared options, they are assembled from the client's mode, partitions, start
        // position and limit, and the fetch strategy, query, size cap and key/value formats are
        // passed alongside.
        if (kafkaConsumerClient.getConsumerOptions() == null) {
            response = recordService.fetchMessages(
                    clusterContext,
                    topicName,
                    ConsumerOptions.create(
                            kafkaConsumerClient.getMode(),
                            topicName,
                            kafkaConsumerClient.getPartitions(),
                            kafkaConsumerClient.getStartPosition(),
                            kafkaConsumerClient.getLimit()),
                    kafkaConsumerClient.getFetchStrategy(),
                    Strings.emptyToNull(kafkaConsumerClient.getQuery()),
                    kafkaConsumerClient.getMaxSize(),
                    kafkaConsumerClient.getKeyFormat(),
                    kafkaConsumerClient.getValueFormat());
        } else {
            // With prepared options only the options object is passed; the client's query, fetch
            // strategy, size cap and formats are not used on this path.
            response = recordService.fetchMessages(
                    clusterContext,
                    topicName,
                    kafkaConsumerClient.getConsumerOptions());
        }

        return response;

    }

    /**
     * Lists every topic, sorts by name, enriches them, and hands the list to the view; the paging
     * steps inside always select all topics because the page size and page are fixed locals.
     */
    public final Result<List<TopicInfo2>> listTopics(
            final ClusterContext clusterContext) {
        try {
            // With these values the guards below keep them as they are, so lpageSize is
            // Integer.MAX_VALUE and lpage is 1.
            Integer pageSize = Integer.MAX_VALUE;
            Integer page = 1;

            log.info("Getting topics for cluster {}", clusterContext.getIdName());
            var topics = topicService.listTopics(clusterContext)
                    .flatMap(allTopics -> {
                        int lpageSize = pageSize != null && pageSize > 0 ? pageSize : Integer.MAX_VALUE;
                        int lpage = page != null && page > 0 ? page : 1;
                        // start is (1 - 1) * Integer.MAX_VALUE = 0, so skip(start) drops nothing
                        // and the multiplication cannot overflow.
                        int start = (lpage - 1) * lpageSize;
                        Boolean includeInternal = true;
                        Comparator<TopicInfo2> comparator = Comparator.comparing(TopicInfo2::getName);

                        var filteredSorted = allTopics.stream()
                                .filter(t -> !t.isInternal() || (includeInternal != null && includeInternal))
                                .sorted(comparator)
                                .toList();

                        // Ceiling division: 5 topics give 5 / MAX_VALUE = 0 plus 1 for the
                        // remainder, so 1 page; 0 topics give 0 pages. The value is used only in
                        // the log line.
                        int totalPages = (filteredSorted.size() / lpageSize) + ((filteredSorted.size() % lpageSize == 0) ? 0 : 1);

                        List<String> allTopicNames = filteredSorted.stream()
                                .skip(start)
                                .limit(lpageSize)
                                .map(TopicInfo2::getName)
                                .collect(Collectors.toList());

                        log.info("Prepared topics page {}/{} with {} topics", page, totalPages, allTopicNames.size());
                        // Only the selected names are enriched, so enrichment sees the whole
                        // sorted list in name order.
                        return topicService.enrichTopics(clusterContext, allTopicNames);
                    })
                    .block();

            // The view update is queued, so the caller can receive the Result before the view
            // shows the topics.
            Platform.runLater(() -> this.view.setTopicNodes(clusterContext, topics));
            return new Result<>(topics);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get topics", e));
        }
    }

    public final Result<List<ClusterRef>> getTopicSettings(
            final ClusterContext clusterContext,
            final TopicInfo2 topic) {
        try {
            List<ClusterRef> clusterRefs;
            // Each config entry goes through ClusterRef::from. A service that emits nothing yields
            // null here, which becomes an empty list below.
            List<org.apache.kafka.clients.admin.ConfigEntry> topicConfigs = topicService.fetchTopicConfigs(clusterContext, topic.getName()).block();
            if (topicConfigs != null) {
                clusterRefs = topicConfigs.stream()
                        .map(ClusterRef::from)
                        .toList();
            } else {
                clusterRefs = Collections.emptyList();
            }

            // The converted entries go to the view for this topic, including the empty list when
            // the service emitted nothing.
            Platform.runLater(() -> this.view.setPartitions(clusterContext, topic, clusterRefs));
            return new Result<>(clusterRefs);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get topic configuration", e));
        }
    }

    public final Result<TopicInfo2> getTopicDetails(
            final ClusterContext clusterContext,
            final String topicName) {
        try {
            // An empty Mono from getTopic makes block return null, which is wrapped as the Result
            // value.
            TopicInfo2 topic = topicService.getTopic(clusterContext, topicName).block();
            return new Result<>(topic);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get topic details", e));
        }
    }

    public final Result<PartitionCountResult> updatePartitionCount(
            final ClusterContext clusterContext,
            final String topicName,
            final PartitionCountUpdate partitionUpdate) {
        try {
            // Passes the update through and returns the service's result; the view is not updated.
            PartitionCountResult result = topicService.updatePartitionCount(clusterContext, topicName, partitionUpdate).block();
            return new Result<>(result);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not update partition count", e));
        }
    }

    public final Result<ReplicationResult> updateReplicationFactor(
            ClusterContext clusterContext,
            String topicName,
            ReplicationUpdate update) {
        try {
            // Same blocking pass-through as the partition update, for the replication factor.
            ReplicationResult result = topicService.updateReplicationFactor(clusterContext, topicName, update).block();
            return new Result<>(result);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not update replication factor", e));
        }
    }

    public final Result<TopicInfo2> updateTopicConfig(
            final ClusterContext clusterContext,
            final String topicName,
            final TopicConfig topicUpsert) {
        try {
            // Wraps the TopicConfig in Mono.just and passes it with the name to the createTopic
            // overload that takes both; unlike createTopic below, the view is not told about the
            // returned topic.
            TopicInfo2 topic = topicService.createTopic(clusterContext, topicName, Mono.just(topicUpsert)).block();
            return new Result<>(topic);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not update topic configuration", e));
        }
    }

    public final Result<TopicInfo2> recreateTopic(
            final ClusterContext clusterContext,
            final String topicName,
            final boolean clearData) {
        try {
            // clearData is passed through unchanged; the re-created topic is returned without a
            // view update.
            TopicInfo2 topic = topicService.recreateTopic(clusterContext, topicName, clearData).block();
            return new Result<>(topic);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not re-create topic", e));
        }
    }

    public final Result<TopicInfo2> createTopic(
            final ClusterContext clusterContext,
            final TopicCreate topicCreate) {
        try {
            TopicInfo2 topic = topicService.createTopic(clusterContext, topicCreate).block();
            // The new topic node is queued for the view only after the service call has completed
            // without an exception.
            Platform.runLater(() -> this.view.addTopicNode(clusterContext, topic));
            return new Result<>(topic);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not create topic", e));
        }
    }

    /**
     * Deletes the topic, then looks it up again to confirm: true only when the lookup throws
     * TopicNotFoundException, false when it returns normally, and any other failure becomes an
     * error Result.
     */
    public final Result<Boolean> deleteTopic(
            final ClusterContext clusterContext,
            final String topicName) {
        try {
            topicService.deleteTopic(clusterContext, topicName).block();
            try {
                // A lookup that returns, even with null from an empty Mono, counts as the topic
                // still being present and leads to the warning and a false result.
                topicService.getTopic(clusterContext, topicName).block();
                log.warn("Topic {} still present after deletion", topicName);
            } catch (TopicNotFoundException e) {
                // expected
                return new Result<>(true);
            }
            // Reached only when the check above did not throw, so false means the delete call
            // completed but the topic could still be read.
            return new Result<>(false);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not delete topic", e));
        }
    }

    public final Result<Boolean> clearTopic(
            final ClusterContext clusterContext,
            final String topicName) {
        try {
            // Passes an empty partition list to clearMessages and reports true once it completes
            // without an exception.
            recordService.clearMessages(clusterContext, topicName, List.of()).block();
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not clear topic messages", e));
        }
    }

    public final Result<Boolean> tweakOffsets(
            final ClusterContext clusterContext,
            final String consumerGroupId,
            final String topicName,
            final Map<Integer, Long> offsets) {
        try {
            // setOffsets is called directly with no block; true means the call returned without
            // throwing, and the offsets map is passed through unchanged.
            offsetService.setOffsets(clusterContext, consumerGroupId, topicName, offsets);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not tweak offsets", e));
        }
    }

    public final Result<Boolean> resetToEarliestOffsets(
            final ClusterContext clusterContext,
            final String consumerGroupId,
            final String topicName,
            final Collection<Integer> partitions) {
        try {
            // Same pattern as tweakOffsets: the partition collection goes to the service unchanged
            // and true means no exception was thrown.
            offsetService.resetToEarliest(clusterContext, consumerGroupId, topicName, partitions);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not reset to earliest offsets", e));
        }
    }

    public final Result<Boolean> resetToLatestOffsets(
            final ClusterContext clusterContext,
            final String consumerGroupId,
            final String topicName,
            final Collection<Integer> partitions) {
        try {
            // Mirrors the earliest reset, calling resetToLatest instead.
            offsetService.resetToLatest(clusterContext, consumerGroupId, topicName, partitions);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not reset to latest offsets", e));
        }
    }

    public final Result<Boolean> resetOffsetsToTimestamp(
            final ClusterContext clusterContext,
            final String consumerGroupId,
            final String topicName,
            final Collection<Integer> partitions,
            final long timestamp) {
        try {
            // The timestamp is passed through as given; no conversion or range check happens here.
            offsetService.resetToTimestamp(clusterContext, consumerGroupId, topicName, partitions, timestamp);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not reset offsets to timestamp", e));
        }
    }


    public final Result<ConsumerGroupMemberDTO> getConsumerInfo(
            ClusterContext clusterContext,
            String consumerId,
            String topicName) {
        try {
            // Returns the service's member information for one consumer on one topic; nothing is
            // sent to the view.
            ConsumerGroupMemberDTO topicConsumer = consumerGroupService
                    .getMemberInfo(
                            clusterContext,
                            consumerId,
                            topicName);

            return new Result<>(topicConsumer);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get single topic consumer information", e));
        }
    }

    public final Result<List<ConsumerGroupMemberDTO>> getTopicConsumers(
            final ClusterContext clusterContext,
            final String topicName) {
        try {
            // Returns the list as the service produced it; no sorting or view update happens here.
            List<ConsumerGroupMemberDTO> topicConsumers = consumerGroupService.listTopicConsumers(clusterContext, topicName);
            return new Result<>(topicConsumers);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get topic consumers information", e));
        }
    }

    public final Result<ConsumerGroup> getConsumer(
            final ClusterContext clusterContext,
            final String consumerId) {
        try {
            // The fetched group is also queued as an update to that group in the view.
            ConsumerGroup consumer = consumerGroupService.fetchConsumer(clusterContext, consumerId);
            Platform.runLater(() -> this.view.updateConsumerGroup(clusterContext, consumer));
            return new Result<>(consumer);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get single consumer information", e));
        }
    }

    public final Result<List<String>> getConsumerGroupNames(
            final ClusterContext clusterContext) {
        try {
            // Names only; unlike getConsumers, the view is not updated.
            List<String> consumers = consumerGroupService.listConsumerGroupNames(clusterContext);
            return new Result<>(consumers);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get consumer group names", e));
        }
    }

    public final Result<List<ConsumerGroup>> getConsumers(
            final ClusterContext clusterContext) {
        try {
            // Requests groups sorted by name ascending, then fetchAll collects them into one list
            // that goes both to the view and into the Result.
            var consumers = consumerGroupService
                    .listConsumers(clusterContext, ConsumerGroupSortField.NAME, SortOrder.ASC);
            List<ConsumerGroup> fetched = consumers.fetchAll();

            Platform.runLater(() -> this.view.setConsumerGroups(clusterContext, fetched));
            return new Result<>(fetched);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get consumer information", e));
        }
    }

    public final Result<Boolean> deleteConsumerGroup(
            final ClusterContext clusterContext,
            final String groupId) {
        try {
            // true means deleteGroup returned without throwing; its return value, if any, is not
            // used.
            consumerGroupService.deleteGroup(clusterContext, groupId);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not delete consumer group", e));
        }
    }

    public final Result<Boolean> deleteConsumerGroupOffsets(
            final ClusterContext clusterContext,
            final String id,
            final String topic) {
        try {
            // Removes the group's offsets for the given topic; failures surface only as the
            // wrapped exception.
            consumerGroupService.deleteOffsets(clusterContext, id, topic);
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not delete consumer group offsets", e));
        }
    }

    public final Result<Boolean> updateBrokerConfig(
            final ClusterContext clusterContext,
            final int brokerId,
            final String name,
            final String value,
            final boolean isInternal) {
        try {
            // Blocks until the update completes; isInternal is passed through unchanged to the
            // service.
            brokerService.updateBrokerConfig(clusterContext, brokerId, name, value, isInternal).block();
            return new Result<>(true);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not update broker config", e));
        }
    }

    /**
     * Builds one BrokerDetails per broker, combining broker info, that broker's disk usage, its settings
     * and its log dirs.
     */
    public final Result<List<BrokerDetails>> getBrokers(
            final ClusterContext clusterContext) {
        try {
            // Both sources are only declared here; nothing runs until the flatMap chain below is
            // blocked on.
            Flux<BrokerInfo> brokers = brokerService.listBrokers(clusterContext);
            Mono<DiskUsageResponse> diskUsage = diskUsageService.getDiskUsage(clusterContext);

            // flatMap builds one BrokerDetails per broker and merges them as they complete, so the
            // list order can differ from the order listBrokers emitted.
            List<BrokerDetails> data = brokers.flatMap(broker -> {
                        // Picks the first disk usage entry whose broker id equals this broker's;
                        // no match gives null from orElse, which mapNotNull turns into an empty
                        // Mono.
                        Mono<BrokerDiskUsageDTO> diskUsageDTOFlux = diskUsage.mapNotNull(dus ->
                                        dus.getBrokerDiskUsages()
                                                .stream()
                                                .filter(brokerDiskUsage -> brokerDiskUsage
                                                        .getBrokerId()
                                                        .equals(broker.getBrokerId()))
                                                .findFirst()
                                                .orElse(null))
                                .defaultIfEmpty(new BrokerDiskUsageDTO(broker.getBrokerId()));

                        Mono<BrokerInfo> brokerMono = Mono.just(broker);

                        // Each list defaults to empty because Mono.zip completes empty as
                        // soon as any source is empty. Without these defaults, a broker with no
                        // log dirs would vanish from the result.
                        final var singleLogDirsMono = brokerService.fetchLogDirs(
                                        clusterContext,
                                        Collections.singletonList(broker.getBrokerId()))
                                .collectList()
                                .defaultIfEmpty(Collections.emptyList());

                        // Despite its name, this holds the broker's configs from fetchConfigs,
                        // while singleLogDirsMono holds the log dirs.
                        final var allLogDirsMono = brokerService.fetchConfigs(
                                        clusterContext,
                                        broker.getBrokerId())
                                .collectList()
                                .defaultIfEmpty(Collections.emptyList());

                        // Zip the four monos into a single Mono containing a tuple
                        return Mono.zip(brokerMono, diskUsageDTOFlux, allLogDirsMono, singleLogDirsMono)
                                .map(tuple -> {
                                    // Arguments keep the zip order: broker, disk usage, configs,
                                    // then log dirs.
                                    return new BrokerDetails(
                                            tuple.getT1(),
                                            tuple.getT2(),
                                            tuple.getT3(),
                                            tuple.getT4()
                                    );
                                });
                    })
                    .collectList()
                    .block();
            // The merged list is queued for the view and returned at once.
            Platform.runLater(() -> this.view.setBrokers(clusterContext, data));
            return new Result<>(data);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not get broker information", e));
        }
    }

    /**
     * Runs one registry client test and reports it as a single-test result; a failure is recorded
     * with failedIndex 1 and testSize 1.
     */
    public final ConnectionTestResult<Boolean> validateSchemaRegistry(ClusterContext clusterContext) {
        try {
            var properties = clusterContext.getClusterProperties();
            // ValidationRunner receives a supplier, so the registry client is created inside the
            // runner rather than here.
            var dto = ValidationRunner.run(() -> ClientFactory.createRegistryClient(
                properties, 
                this.settings.getLoggingConfig(), 
                this.settings.getDisplaySettings(),
                1));
            // A null dto throws here and lands in the catch below as "Could not validate schema
            // registry".
            Preconditions.checkNotNull(dto);
            if (!dto.getError()) {
                log.info("Tested schema registry, connected...");
                return ConnectionTestResult.<Boolean>builder()
                        .clusterContext(clusterContext)
                        .kafkaResult(new Result<>(true))
                        .testSize(1)
                        .build();
            }
            // The dto's own error message becomes the exception message, with its throwable as
            // cause when present.
            return ConnectionTestResult.<Boolean>builder()
                    .clusterContext(clusterContext)
                    .kafkaResult(handleSchemaRegistryValidationError(dto.getErrorMessage(), dto))
                    .failedIndex(1)
                    .testSize(1)
                    .build();
        } catch (Exception e) {
            return ConnectionTestResult.<Boolean>builder()
                    .clusterContext(clusterContext)
                    .kafkaResult(new Result<>(new KafkaException("Could not validate schema registry", e)))
                    .failedIndex(1)
                    .testSize(1)
                    .build();
        }
    }

    /**
     * Builds the failure Result for single-test validations: the message is used as given, and the
     * throwable is attached as cause only when the dto carries one.
     */
    private static Result<Boolean> handleSchemaRegistryValidationError(String message, ApplicationPropertyValidationDTO dto) {
        if (dto.getThrowable() != null) {
            return new Result<>(new KafkaException(message, dto.getThrowable()));
        } else {
            return new Result<>(new KafkaException(message));
        }
    }

    /**
     * Tests each configured Kafka Connect cluster in order and stops at the first failure,
     * reporting its zero-based position; e.g. with three clusters where the second fails,
     * failedIndex is 1 and testSize is 3.
     */
    public final ConnectionTestResult<Boolean> validateKafkaConnect(ClusterContext clusterContext) {
        var properties = clusterContext.getClusterProperties();
        // This call sits outside the try, so an exception here reaches the caller instead of
        // becoming a ConnectionTestResult.
        List<Security> clusters = ClientFactory.connectSecurities(properties);
        int currentIteration = 0;
        for (var cluster : clusters) {
            String prefix = String.format("Kafka Connect cluster '%s'", cluster.getName());
            try {
                var client = ClientFactory.createConnectClient(
                        this.settings.getLoggingConfig(), 
                        this.settings.getDisplaySettings(), 
                        cluster);
                var dto = ValidationRunner.runConnect(() -> client).block();
                Preconditions.checkNotNull(dto);
                if (!dto.getError()) {
                    log.info("Tested Kafka Connect client {}, connected...", cluster.getName());
                    // The counter advances only on success, so at a failure it equals the failing
                    // cluster's position.
                    currentIteration++;
                    continue;
                }
                // Failure text comes from handleKsqlValidationError with the Connect prefix, so it
                // names the Connect cluster.
                return ConnectionTestResult.<Boolean>builder()
                        .failedIndex(currentIteration)
                        .clusterContext(clusterContext)
                        .kafkaResult(handleKsqlValidationError(prefix, dto))
                        .testSize(clusters.size())
                        .build();
            } catch (Exception e) {
                // Client creation or validation exceptions stop the loop here, with the prefix
                // added via prependMessage.
                return ConnectionTestResult.<Boolean>builder()
                        .clusterContext(clusterContext)
                        .kafkaResult(new Result<Boolean>(new KafkaException(String.format("Could not validate %s", prefix), e))
                                .prependMessage(prefix + ": "))
                        .failedIndex(currentIteration)
                        .testSize(clusters.size())
                        .build();
            }
        }

        // Reached only when every cluster passed; no failedIndex is set, and an empty cluster list
        // gives a success with testSize 0.
        return ConnectionTestResult.<Boolean>builder()
                .clusterContext(clusterContext)
                .kafkaResult(new Result<>(true))
                .testSize(clusters.size())
                .build();
    }

    /**
     * Same first-failure loop as validateKafkaConnect, over the ksqlDB cluster list, with the
     * cache configuration also passed to each client.
     */
    public final ConnectionTestResult<Boolean> validateKsqlDb(ClusterContext clusterContext) {
        var properties = clusterContext.getClusterProperties();
        List<Security> clusters = ClientFactory.ksqlSecurities(properties);
        int currentIteration = 0;
        for (var cluster : clusters) {
            var prefix = String.format("ksqlDB cluster '%s'", cluster.getName());
            try {
                var client = ClientFactory.createKsqlClient(
                        this.settings.getCacheConfig(), 
                        this.settings.getLoggingConfig(), 
                        this.settings.getDisplaySettings(), 
                        cluster);
                var dto = ValidationRunner.runKsql(() -> client).block();
                Preconditions.checkNotNull(dto);
                if (!dto.getError()) {
                    log.info("Tested Ksqldb client {}, connected...", cluster.getName());
                    currentIteration++;
                    continue;
                }
                return ConnectionTestResult.<Boolean>builder()
                        .failedIndex(currentIteration)
                        .clusterContext(clusterContext)
                        .kafkaResult(handleKsqlValidationError(prefix, dto))
                        .testSize(clusters.size())
                        .build();
            } catch (Exception e) {
                return ConnectionTestResult.<Boolean>builder()
                        .clusterContext(clusterContext)
                        .failedIndex(currentIteration)
                        .kafkaResult(new Result<Boolean>(new KafkaException("Could not validate " + prefix, e))
                                .prependMessage(prefix + ": "))
                        .testSize(clusters.size())
                        .build();
            }
        }
        // On success failedIndex is set to currentIteration, which here equals the number of
        // clusters tested.
        return ConnectionTestResult.<Boolean>builder()
                .failedIndex(currentIteration)
                .clusterContext(clusterContext)
                .kafkaResult(new Result<>(true))
                .testSize(clusters.size())
                .build();
    }

    /**
     * With a throwable, the dto message and cause form the exception and the prefix is added via
     * prependMessage; without one the text is built directly, e.g. prefix "ksqlDB cluster 'a'" and
     * message "timeout" give "ksqlDB cluster 'a' error: timeout".
     */
    private static Result<Boolean> handleKsqlValidationError(String prefix, ApplicationPropertyValidationDTO dto) {
        if (dto.getThrowable() != null) {
            return new Result<Boolean>(new KafkaException(dto.getErrorMessage(), dto.getThrowable()))
                    .prependMessage(prefix + ": ");
        } else {
            return new Result<>(new KafkaException(prefix + " error: " + dto.getErrorMessage()));
        }
    }

    /**
     * Runs one Kafka client test against the bootstrap servers and reports it as a single-test
     * result.
     */
    public final ConnectionTestResult<Boolean> validateKafka(ClusterContext clusterContext) {
        ApplicationPropertyValidationDTO dto = ValidationRunner.runKafka(
                clusterContext.getClusterProperties().getBootstrapServers(),
                clusterContext.getClusterProperties(),
                settings.getDisplaySettings()).block();
        // This method has no try block, so a null dto, or an exception from runKafka, reaches the
        // caller directly.
        Preconditions.checkNotNull(dto);
        if (!dto.getError()) {
            log.info("Tested Kafka, connected...");
            return ConnectionTestResult.<Boolean>builder()
                    .clusterContext(clusterContext)
                    .kafkaResult(new Result<>(true))
                    .testSize(1)
                    .build();
        }
        // Failure reuses the schema registry helper, so the message is the dto's text with its
        // throwable as cause when present.
        return ConnectionTestResult.<Boolean>builder()
                .clusterContext(clusterContext)
                .kafkaResult(handleSchemaRegistryValidationError(dto.getErrorMessage(), dto))
                .failedIndex(1)
                .testSize(1)
                .build();
    }

    /**
     * Builds one record description and asks recordService to send it repeatCount times with the
     * given throttle, returning the RecordMetadata that the send emits.
     */
    public final Result<RecordMetadata> send(
            ClusterContext clusterContext,
            String topicName,
            Integer partitionId,
            Map<String, String> headerMap,
            String keySerde,
            Map<String, Object> keyProperties,
            String key,
            String valueSerde,
            Map<String, Object> valueProperties,
            String value,
            boolean substituteVariables,
            int repeatCount,
            int throttle
    ) {
        // Checked before the try, so a count of 0 or less throws IllegalArgumentException to the
        // caller instead of returning an error Result.
        if (repeatCount <= 0) {
            throw new IllegalArgumentException("count must be greater than 0");
        }

        try {
            RecordBuilder recordBuilder;
            // The variables flag only chooses the builder subclass. Both get the same fields
            // set below.
            if (substituteVariables) {
                recordBuilder = new TransactionalRecordBuilder();
            } else {
                recordBuilder = new RecordBuilder();
            }

            // The serde names, their properties, key, value, headers and partition are copied into
            // the builder unchanged; a null partitionId is passed through as is.
            recordBuilder.setKeyType(keySerde);
            recordBuilder.setKeyProperties(keyProperties);
            recordBuilder.setKey(key);
            recordBuilder.setValueType(valueSerde);
            recordBuilder.setValueProperties(valueProperties);
            recordBuilder.setValue(value);
            recordBuilder.setHeaders(headerMap);
            recordBuilder.setPartition(partitionId);

            // Blocks until sending completes; an empty result makes block return null, which is
            // wrapped as the Result value.
            RecordMetadata result = recordService.sendRecords(clusterContext, topicName, recordBuilder, repeatCount, throttle).block();
            return new Result<>(result);
        } catch (Exception e) {
            return new Result<>(new KafkaException("Could not send message(s)", e));
        }
    }
}
