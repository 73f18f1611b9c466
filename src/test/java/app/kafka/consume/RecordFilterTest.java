/*
 * Feeds four records from two partitions, listed out of order, through RecordFilter.emitFiltered
 * inside a Flux and collects the values it emits. The timestamps run p0-0 at 10, p1-0 at 20, p0-1
 * at 30 and p1-1 at 40, so a merge by time alternates between partitions. A listener given to the
 * filter receives the state where each partition stopped.
 */
package app.kafka.consume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.decode.ClusterSource;
import app.kafka.context.ConsumeContext;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import ct.registry.DeserializationService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.utils.Bytes;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

/**
 * RecordFilter: merges partitions by time (either way), keeps the records that pass, stops at its limit
 * and tells where each partition stopped, a record left out counting as read. TopicMessagesTabTest checks
 * which records a search shows, not their order, and pages one partition without a filter.
 */
class RecordFilterTest {

    /**
     * One String codec serves as both key and value codec, so each value reads back as its text.
     */
    static final DeserializationService.Codec TEXT = new DeserializationService(null, null).codec("String");

    static ConsumerRecord<Bytes, Bytes> record(int partition, long offset, long timestamp) {
        // The value text names the partition and the offset, so the order emitted can be read from
        // the values alone.
        Bytes value = Bytes.wrap(("p" + partition + "-" + offset).getBytes(StandardCharsets.UTF_8));
        return new ConsumerRecord<>("t", partition, offset, timestamp, TimestampType.CREATE_TIME, 0, value.get().length, null, value,
                new RecordHeaders(), Optional.empty());
    }

    /**
     * Listed out of time order on purpose, so any order that comes out is the filter's own.
     */
    static final List<ConsumerRecord<Bytes, Bytes>> RECORDS = List.of(record(1, 1, 40), record(0, 0, 10), record(1, 0, 20), record(0, 1, 30));

    static List<String> emit(RecordFilter filter, ConsumeCallbacks.ConsumeListener listener) {
        return Flux.<ConsumedRecord>create(sink -> {
            filter.emitFiltered(sink, RECORDS, listener);
            sink.complete();
        }).map(e -> e.getRecord().getValueString()).collectList().block();
    }

    static RecordFilter filter(boolean ascending, Integer limit, String skipped) {
        // Every record passes except the one whose value equals skipped; with null, nothing is
        // left out.
        return new RecordFilter(new ClusterSource(TEXT, TEXT, 100), r -> !r.getValueString().equals(skipped), ascending, limit);
    }

    @Test
    void mergesByTimeBothWays() {
        assertEquals(List.of("p0-0", "p1-0", "p0-1", "p1-1"), emit(filter(true, null, null), null));
        // Descending gives the same four records in exactly the reverse order.
        assertEquals(List.of("p1-1", "p0-1", "p1-0", "p0-0"), emit(filter(false, null, null), null));
    }

    @Test
    void keepsWhatPassesUpToTheLimitAndTellsWhereItStopped() {
        AtomicReference<ConsumeCallbacks> stored = new AtomicReference<>();
        // The callback stores the state it is given and returns "id", which becomes the listener's
        // result.
        var listener = new ConsumeCallbacks.ConsumeListener(new ConsumeContext(null, "t"),
                ConsumerOptions.create(SearchType.EARLIEST, "t", List.of(), null, 2), _ -> true, 2, state -> {
                    stored.set(state);
                    return "id";
                });
        // With limit 2 and p1-0 left out: p0-0 passes, p1-0 is read and dropped, p0-1 passes and
        // reaches the limit, so p1-1 is never looked at.
        RecordFilter filter = filter(true, 2, "p1-0");
        assertEquals(List.of("p0-0", "p0-1"), emit(filter, listener));
        assertEquals(true, filter.isLimitReached());
        assertEquals("id", listener.getResult());
        // p1-0 was looked at (and left out), p1-1 not: the next page starts at p0 offset 2 and p1 offset 1
        assertEquals(Map.of(new TopicPartition("t", 0), 2L, new TopicPartition("t", 1), 1L), stored.get().getPositions());
    }
}
