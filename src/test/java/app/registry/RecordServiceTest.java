/*
 * Writes twelve records to a new two-partition topic once, then reads them back through
 * RecordService with different seek modes, limits, filters and formats. Each read is a Flux of
 * events collected into a list, and values keeps only the MESSAGE events. Paging goes through a
 * resume point: the last event of a page carries a cursor whose string is passed into the next
 * read.
 */
package app.registry;

import static app.registry.LocalTopics.CLUSTER;
import static app.registry.LocalTopics.RECORDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.pt.exception.TopicNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.RecordBuilder;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.logic.kafka.pt.model.TransactionalRecordBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reading records through RecordService: only the rules TopicMessagesTabTest does not reach. It browses
 * each seek mode, filters by a value in its own case with every part searched, and pages backward on one
 * partition; here a page spreads over two partitions both ways and the next one goes on where each
 * stopped, the filter's case and part choices, the Int32 and Hex formats (the GUI tests write and read
 * strings and Avro), and a topic that does not exist.
 */
class RecordServiceTest {

    /** Two partitions with the records "p0-v0".."p0-v5", then "p1-v0".."p1-v5" (keys "k0".."k5"), 20 ms apart. */
    static String topic;

    @BeforeAll
    static void produce() {
        // Created once for the class; every test but formats and missingTopic reads this topic.
        topic = LocalTopics.newTopic(2);
        for (int p = 0; p < 2; p++) {
            RecordBuilder record = new TransactionalRecordBuilder();
            record.setPartition(p);
            // ${index} takes the number of each record sent, so six records get the keys "k0" to
            // "k5" and the values "p0-v0" to "p0-v5" in partition 0.
            record.setKey("k${index}");
            record.setValue("p" + p + "-v${index}");
            record.setHeaders(Map.of("source", "test"));
            // Six records per partition, 20 ms apart; the last one landing at offset 5 of a new
            // partition shows all six were written.
            assertEquals(5, RECORDS.sendRecords(CLUSTER, topic, record, 6, 20).block().offset());
        }
    }

    static List<ConsumedRecord> events(SearchType mode, Long position, int limit, Predicate<DecodedRecord> filter, String query) {
        // The query argument goes in right after the filter; pageByPageOverTwoPartitions passes a
        // page's resume point there to carry on from it.
        return RECORDS.fetchMessages(CLUSTER, topic, ConsumerOptions.create(mode, topic, List.of(), position, limit), filter, query, 1000, null, null)
                .collectList().block();
    }

    static List<String> values(List<ConsumedRecord> events) {
        // The stream mixes event types; only MESSAGE events carry records and count here.
        return events.stream().filter(e -> e.getType() == ConsumedRecord.EventType.MESSAGE).map(e -> e.getRecord().getValueString()).toList();
    }

    @Test
    void pageByPageOverTwoPartitions() {
        // backward, newest first, the page spread over the partitions
        assertEquals(List.of("p1-v5", "p1-v4", "p0-v5", "p0-v4"), values(events(SearchType.LATEST, null, 4, _ -> true, null)));

        List<ConsumedRecord> page = events(SearchType.EARLIEST, null, 5, _ -> true, null);
        // Five records from the start come as three from p0 and two from p1, not as the five
        // oldest, which would all be in p0.
        assertEquals(List.of("p0-v0", "p0-v1", "p0-v2", "p1-v0", "p1-v1"), values(page));
        // The last event is DONE and carries the cursor whose resume point starts the next page.
        String cursor = page.getLast().getCursor().getResumePoint();
        assertEquals(ConsumedRecord.EventType.DONE, page.getLast().getType());
        assertNotNull(cursor);

        page = events(SearchType.EARLIEST, null, 5, _ -> true, cursor);
        // The second page carries on in each partition where it stopped: p0 from v3 and p1 from
        // v2.
        assertEquals(List.of("p0-v3", "p0-v4", "p0-v5", "p1-v2", "p1-v3"), values(page));
        page = events(SearchType.EARLIEST, null, 5, _ -> true, page.getLast().getCursor().getResumePoint());
        // Only p1-v4 and p1-v5 are left, so this page is short.
        assertEquals(List.of("p1-v4", "p1-v5"), values(page));
        // nothing is left: no cursor
        assertNull(page.getLast().getCursor());
    }

    @Test
    void textFilter() {
        // One builder is reused below and changed step by step; each build gives a record
        // predicate from getFetchStrategy.
        KafkaConsumerClient.KafkaConsumerClientBuilder query = KafkaConsumerClient.builder().filter("P1-V2")
                .components(List.of(KafkaConsumerClient.Component.VALUE)).startPosition(SearchType.EARLIEST);
        // Matching ignores case by default, so "P1-V2" finds "p1-v2".
        assertEquals(List.of("p1-v2"), values(events(SearchType.EARLIEST, null, 100, query.build().getFetchStrategy(), null)));
        // caseSensitive(true) stays on the builder for the key and header builds below.
        assertEquals(List.of(), values(events(SearchType.EARLIEST, null, 100, query.caseSensitive(true).build().getFetchStrategy(), null)));
        Predicate<DecodedRecord> byKey = query.filter("k5").components(List.of(KafkaConsumerClient.Component.KEY)).build().getFetchStrategy();
        // Both partitions have a "k5" key, so two records match.
        assertEquals(List.of("p0-v5", "p1-v5"), values(events(SearchType.EARLIEST, null, 100, byKey, null)));
        Predicate<DecodedRecord> byHeader = query.filter("test").components(List.of(KafkaConsumerClient.Component.HEADERS)).build().getFetchStrategy();
        // All 12 records carry the header source=test.
        assertEquals(12, values(events(SearchType.EARLIEST, null, 100, byHeader, null)).size());
    }

    @Test
    void formats() {
        // A topic of its own, so only this one record is read.
        String numbers = LocalTopics.newTopic(1);
        RecordBuilder record = new RecordBuilder();
        record.setPartition(0);
        record.setValueType("Int32");
        record.setValue("42");
        RECORDS.sendRecords(CLUSTER, numbers, record, 1, 0).block();
        // The Int32 42 is the four bytes 00 00 00 2a; Hex shows them as digits, and String shows
        // three NUL characters and '*', which is 0x2a.
        for (var format : Map.of("Int32", "42", "Hex", "0000002a", "String", "\0\0\0*").entrySet()) {
            // The last argument of fetchMessages picks the display format by name.
            assertEquals(List.of(format.getValue()), values(RECORDS.fetchMessages(CLUSTER, numbers,
                    ConsumerOptions.create(SearchType.EARLIEST, numbers, List.of(), null, 10), _ -> true, null, 1000, null, format.getKey())
                    .collectList().block()));
        }
    }

    @Test
    void missingTopic() {
        // The nanoTime suffix gives a name no topic was created under.
        String name = "missing-" + System.nanoTime();
        assertThrows(TopicNotFoundException.class,
                () -> RECORDS.fetchMessages(CLUSTER, name, ConsumerOptions.create(SearchType.EARLIEST, name, List.of(), null, 10)).blockLast());
    }
}
