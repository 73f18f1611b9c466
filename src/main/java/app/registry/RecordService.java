/*
 * Reads, deletes and writes the records of one topic. fetchMessages builds, per subscription, a
 * seeker that drives SingleTopicConsumers forward or backward and emits decoded records. It keeps
 * where each page stopped in pages, so a later call can continue from that cursor. clearMessages
 * uses the shared Admin client and sendRecords a short-lived producer, with all client settings
 * taken from MetricsService.properties.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.RecordBuilder;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.decode.ClusterSource;
import app.kafka.consume.BackwardPartitionSeeker;
import app.kafka.consume.ConsumeCallbacks;
import app.kafka.consume.ForwardPartitionSeeker;
import app.kafka.consume.PollConfig;
import app.kafka.consume.SingleTopicConsumer;
import app.kafka.context.ConsumeContext;
import app.settings.LayoutSettings;
import ct.registry.DeserializationService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * The records of a topic: read a page (or tail) with any seek mode, clear partitions, send records.
 */
@Slf4j
public class RecordService {

    private final MetricsService adminClients;
    private final DeserializationService formats;
    private final LayoutSettings settings;
    /** Where each paged read stopped, under the cursor id its last event carries. */
    private final RandomKeyCache pages = new RandomKeyCache();

    public RecordService(final MetricsService adminClients, final DeserializationService formats,
                         final ConsumerGroupService consumerGroups, final LayoutSettings settings) {
        this.adminClients = adminClients;
        this.formats = formats;
        this.settings = settings;
    }

    public final Flux<ConsumedRecord> fetchMessages(final ClusterContext cluster, final String topic, final ConsumerOptions options) {
        // No filtering, no cursor, no trimming and null key and value formats.
        return fetchMessages(cluster, topic, options, _ -> true, null, Integer.MAX_VALUE, null, null);
    }

    /**
     * Emits the records that pass the filter, progress events and, at the end of a page, a DONE
     * event whose cursor (null when nothing is left) the next page is fetched with as query.
     *
     * @param maxSize the longest key or value text kept untrimmed
     */
    public final Flux<ConsumedRecord> fetchMessages(final ClusterContext cluster, final String topic, final ConsumerOptions options,
                                                    final Predicate<DecodedRecord> filter, final String query, final int maxSize,
                                                    final String keyFormat, final String valueFormat) {
        // defer builds the listener, codecs and consumers anew for each subscriber, so nothing
        // runs before subscription and each subscription makes its own read.
        return Flux.defer(() -> {
            // With a cursor, the stored callbacks supply the options and filter, and the passed
            // ones are ignored. A cursor that pages no longer holds fails the Flux with
            // IllegalStateException.
            final ConsumeCallbacks resumed = query == null ? null
                    : pages.find(query).orElseThrow(() -> new IllegalStateException("The next page is no longer known; please search again"));
            final ConsumerOptions read = resumed != null ? resumed.getOptions() : options;
            final Predicate<DecodedRecord> test = resumed != null ? resumed.getFilter() : filter;
            // Tailing has no end, so its limit is lifted; the other modes stop at the options'
            // limit.
            final int limit = read.getMode() == SearchType.TAILING ? Integer.MAX_VALUE : read.getLimit();
            // A continued read gets pages::store to keep its next stop, while a fresh search
            // registers a new handle.
            final ConsumeCallbacks.ConsumeListener listener = resumed != null ? resumed.resume(pages::store)
                    : pages.createHandle(new ConsumeContext(cluster, topic), read, test, limit);
            // The codecs are always built from the passed formats, even when resuming.
            final ClusterSource source = new ClusterSource(formats.codec(cluster, keyFormat, Map.of()), formats.codec(cluster, valueFormat, Map.of()), maxSize);
            final PollConfig poll = PollConfig.forCluster(cluster, settings.getFontSize());
            // Each call of the supplier opens a new consumer with this cluster's properties, so
            // the seeker makes its consumers itself.
            final Supplier<SingleTopicConsumer> consumers = () -> new SingleTopicConsumer(consumerProperties(cluster),
                    bytes -> log.trace("Polled {} bytes from {}", bytes, topic));
            // walksBackward picks the seeker from the search mode. The work is then moved to
            // boundedElastic because consumer polls block.
            return Flux.create(ConsumeCallbacks.walksBackward(read.getMode())
                    ? new BackwardPartitionSeeker(consumers, read, limit, source, test, poll, listener)
                    : new ForwardPartitionSeeker(consumers, read, limit, source, test, poll, listener));
        }).subscribeOn(Schedulers.boundedElastic());
    }

    private Properties consumerProperties(final ClusterContext cluster) {
        final Properties props = adminClients.properties(cluster.getClusterProperties());
        // Auto commit is off, so reading moves no committed offsets. Where no position is known,
        // reading starts at the earliest record.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // reading a topic that does not exist must not create it
        props.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
        return props;
    }

    /** Deletes every record of the given partitions (all partitions when none are given). */
    public final Mono<Void> clearMessages(final ClusterContext cluster, final String topic, final List<Integer> partitions) {
        return Mono.fromCallable(() -> {
            final Admin admin = adminClients.getClient(cluster);
            // An empty list means every partition, read from the topic's description.
            final List<Integer> ids = partitions.isEmpty()
                    ? admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().stream().map(p -> p.partition()).toList()
                    : partitions;
            final Map<TopicPartition, OffsetSpec> latest = ids.stream()
                    .collect(Collectors.toMap(id -> new TopicPartition(topic, id), _ -> OffsetSpec.latest()));
            // Deleting before each log-end offset removes every record; a partition ending at 100
            // loses offsets 0 to 99.
            final Map<TopicPartition, RecordsToDelete> toDelete = admin.listOffsets(latest).all().get().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> RecordsToDelete.beforeOffset(e.getValue().offset())));
            // The call blocks until all deletions finish; the null result makes an empty Mono,
            // which then() turns into plain completion.
            return admin.deleteRecords(toDelete).all().get();
        }).then();
    }

    /** Sends count records, delayMs apart, and gives the metadata of the last one. */
    public final Mono<RecordMetadata> sendRecords(final ClusterContext cluster, final String topic, final RecordBuilder record,
                                                  final int count, final int delayMs) {
        return Mono.fromCallable(() -> {
            final DeserializationService.Codec key = formats.codec(cluster, record.getKeyType(), record.getKeyProperties());
            final DeserializationService.Codec value = formats.codec(cluster, record.getValueType(), record.getValueProperties());
            // Send callbacks run on the producer's I/O thread. compareAndSet keeps the first error
            // and drops later ones.
            final AtomicReference<Exception> failure = new AtomicReference<>();
            Future<RecordMetadata> last = null;
            try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(adminClients.properties(cluster.getClusterProperties()),
                    new ByteArraySerializer(), new ByteArraySerializer())) {
                // The loop stops once an error has been reported, but records already handed to
                // send can still go out.
                for (int i = 0; i < count && failure.get() == null; i++) {
                    // The pause comes only between records, so 3 records 500 ms apart sleep about
                    // 1 s. No scheduler is set here, so this blocks the subscribing thread.
                    if (i > 0 && delayMs > 0) {
                        Thread.sleep(delayMs);
                    }
                    // Key and value are encoded for index i, so every record can differ.
                    final ProducerRecord<byte[], byte[]> r = new ProducerRecord<>(topic, record.getPartition(),
                            key.encode(record.keyFor(i)), value.encode(record.valueFor(i)));
                    if (record.getHeaders() != null) {
                        // Header values are sent as UTF-8 bytes, and a null value stays null.
                        record.getHeaders().forEach((k, v) -> r.headers().add(k, v == null ? null : v.getBytes(StandardCharsets.UTF_8)));
                    }
                    last = producer.send(r, (_, e) -> failure.compareAndSet(null, e));
                }
                // flush waits for every send, so failure is final before it is checked below.
                producer.flush();
            }
            if (failure.get() != null) {
                throw failure.get();
            }
            // A count of 0 or less sends nothing and returns null, which leaves the Mono empty.
            return last == null ? null : last.get();
        });
    }
}
