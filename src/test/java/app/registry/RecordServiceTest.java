package app.registry;

import static app.registry.LocalTopics.CLUSTER;
import static app.registry.LocalTopics.RECORDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.RecordBuilder;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.logic.kafka.pt.model.TransactionalRecordBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.Disposable;

/** Produce records, then read them back by each seek mode, with a text filter and page by page. */
class RecordServiceTest {

    /** Two partitions with the records "p0-v0".."p0-v5", then "p1-v0".."p1-v5" (keys "k0".."k5"), 20 ms apart. */
    static String topic;

    @BeforeAll
    static void produce() {
        topic = LocalTopics.newTopic(2, Map.of());
        for (int p = 0; p < 2; p++) {
            RecordBuilder record = new TransactionalRecordBuilder();
            record.setPartition(p);
            record.setKey("k${index}");
            record.setValue("p" + p + "-v${index}");
            record.setHeaders(Map.of("source", "test"));
            assertEquals(5, RECORDS.sendRecords(CLUSTER, topic, record, 6, 20).block().offset());
        }
    }

    static List<ConsumedRecord> events(SearchType mode, Long position, int limit, Predicate<DecodedRecord> filter, String query) {
        return RECORDS.fetchMessages(CLUSTER, topic, ConsumerOptions.create(mode, topic, List.of(), position, limit), filter, query, 1000, null, null)
                .collectList().block();
    }

    static List<String> values(List<ConsumedRecord> events) {
        return events.stream().filter(e -> e.getType() == ConsumedRecord.EventType.MESSAGE).map(e -> e.getRecord().getValueString()).toList();
    }

    static List<String> read(SearchType mode, Long position, int limit) {
        return values(events(mode, position, limit, _ -> true, null));
    }

    static DecodedRecord record(int partition, int offset) {
        return LocalTopics.messages(RECORDS.fetchMessages(CLUSTER, topic, ConsumerOptions.create(SearchType.EARLIEST, topic, List.of(), null, 100)))
                .stream().map(ConsumedRecord::getRecord).filter(r -> r.getPartition() == partition && r.getOffset() == offset).findFirst().orElseThrow();
    }

    @Test
    void sendWithDelayAndHeaders() {
        DecodedRecord first = record(0, 0);
        DecodedRecord last = record(0, 5);
        assertEquals("k0", first.getKeyString());
        assertEquals("test", first.getHeaders().get("source"));
        assertEquals("String", first.getValueSerde());
        assertTrue(last.getTimestamp().toInstant().toEpochMilli() - first.getTimestamp().toInstant().toEpochMilli() >= 100);
    }

    @Test
    void readBySeekMode() {
        assertEquals(List.of("p0-v0", "p0-v1", "p0-v2", "p0-v3", "p0-v4", "p0-v5", "p1-v0", "p1-v1", "p1-v2", "p1-v3", "p1-v4", "p1-v5"),
                read(SearchType.EARLIEST, null, 100));
        // backward, newest first, the page spread over the partitions
        assertEquals(List.of("p1-v5", "p1-v4", "p0-v5", "p0-v4"), read(SearchType.LATEST, null, 4));
        assertEquals(List.of("p0-v3", "p0-v4", "p0-v5", "p1-v3", "p1-v4", "p1-v5"), read(SearchType.FROM_OFFSET, 3L, 100));
        assertEquals(List.of("p1-v2", "p1-v1", "p1-v0", "p0-v2", "p0-v1", "p0-v0"), read(SearchType.TO_OFFSET, 2L, 100));
        long time = record(0, 3).getTimestamp().toInstant().toEpochMilli();
        assertEquals(9, read(SearchType.FROM_TIMESTAMP, time, 100).size());
        assertEquals("p0-v3", read(SearchType.FROM_TIMESTAMP, time, 100).getFirst());
        assertEquals(List.of("p0-v2", "p0-v1", "p0-v0"), read(SearchType.TO_TIMESTAMP, time, 100));
    }

    @Test
    void textFilter() {
        KafkaConsumerClient.KafkaConsumerClientBuilder query = KafkaConsumerClient.builder().filter("P1-V2")
                .components(List.of(KafkaConsumerClient.Component.VALUE)).startPosition(SearchType.EARLIEST);
        assertEquals(List.of("p1-v2"), values(events(SearchType.EARLIEST, null, 100, query.build().getFetchStrategy(), null)));
        assertEquals(List.of(), values(events(SearchType.EARLIEST, null, 100, query.caseSensitive(true).build().getFetchStrategy(), null)));
        Predicate<DecodedRecord> byKey = query.filter("k5").components(List.of(KafkaConsumerClient.Component.KEY)).build().getFetchStrategy();
        assertEquals(List.of("p0-v5", "p1-v5"), values(events(SearchType.EARLIEST, null, 100, byKey, null)));
        Predicate<DecodedRecord> byHeader = query.filter("test").components(List.of(KafkaConsumerClient.Component.HEADERS)).build().getFetchStrategy();
        assertEquals(12, values(events(SearchType.EARLIEST, null, 100, byHeader, null)).size());
    }

    @Test
    void pageByPage() {
        List<ConsumedRecord> page = events(SearchType.EARLIEST, null, 5, _ -> true, null);
        assertEquals(List.of("p0-v0", "p0-v1", "p0-v2", "p1-v0", "p1-v1"), values(page));
        String cursor = page.getLast().getCursor().getResumePoint();
        assertEquals(ConsumedRecord.EventType.DONE, page.getLast().getType());
        assertNotNull(cursor);

        page = events(SearchType.EARLIEST, null, 5, _ -> true, cursor);
        assertEquals(List.of("p0-v3", "p0-v4", "p0-v5", "p1-v2", "p1-v3"), values(page));
        page = events(SearchType.EARLIEST, null, 5, _ -> true, page.getLast().getCursor().getResumePoint());
        assertEquals(List.of("p1-v4", "p1-v5"), values(page));
        // nothing is left: no cursor
        assertNull(page.getLast().getCursor());
    }

    @Test
    void tailing() throws Exception {
        String live = LocalTopics.newTopic(2, Map.of());
        List<ConsumedRecord> seen = new CopyOnWriteArrayList<>();
        Disposable stream = RECORDS.fetchMessages(CLUSTER, live, ConsumerOptions.create(SearchType.TAILING, live, List.of(), null, 10),
                _ -> true, null, 1000, null, null).subscribe(seen::add);
        try {
            LocalTopics.eventually(() -> !seen.isEmpty());
            RecordBuilder record = new RecordBuilder();
            record.setPartition(1);
            record.setValue("live");
            RECORDS.sendRecords(CLUSTER, live, record, 2, 0).block();
            LocalTopics.eventually(() -> values(seen).size() == 2);
            assertEquals(List.of("live", "live"), values(seen));
        } finally {
            stream.dispose();
        }
    }

    @Test
    void formats() {
        String numbers = LocalTopics.newTopic(1, Map.of());
        RecordBuilder record = new RecordBuilder();
        record.setPartition(0);
        record.setValueType("Int32");
        record.setValue("42");
        RECORDS.sendRecords(CLUSTER, numbers, record, 1, 0).block();
        for (var format : Map.of("Int32", "42", "Hex", "0000002a", "String", "\0\0\0*").entrySet()) {
            assertEquals(List.of(format.getValue()), values(RECORDS.fetchMessages(CLUSTER, numbers,
                    ConsumerOptions.create(SearchType.EARLIEST, numbers, List.of(), null, 10), _ -> true, null, 1000, null, format.getKey())
                    .collectList().block()));
        }
    }
}
