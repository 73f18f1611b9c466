/*
 * Keeps what a paged read needs to continue: source, options, record filter, record limit and
 * per-partition positions. A ConsumeListener collects positions while a page is read; getResult
 * snapshots them into a new ConsumeCallbacks and hands it to the store function, whose returned id
 * serves as the cursor. resume turns a stored state back into a listener seeded with those
 * positions, from which AbstractPartitionSeeker starts the next page.
 */
package app.kafka.consume;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;

import app.kafka.context.ConsumeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.TopicPartition;

/**
 * Where a paged topic read stopped, kept so that the next page goes on from there: what was read
 * and, per partition, the offset the next page starts at (walking forward) or stops before
 * (walking backward).
 */
@Getter
@RequiredArgsConstructor
public class ConsumeCallbacks {

    private final ConsumeContext source;
    private final ConsumerOptions options;
    private final Predicate<DecodedRecord> filter;
    private final int maxRecords;
    private final Map<TopicPartition, Long> positions;

    /** The modes that read from newer to older records. */
    public static boolean walksBackward(final SearchType mode) {
        // LATEST, TO_OFFSET and TO_TIMESTAMP read backward; every other mode reads forward.
        return mode == SearchType.LATEST || mode == SearchType.TO_OFFSET || mode == SearchType.TO_TIMESTAMP;
    }

    /** A listener for the next page: it starts where this state stopped. */
    public final ConsumeListener resume(final Function<ConsumeCallbacks, String> store) {
        // The store function can differ from the earlier listener's, and the new listener copies
        // the positions, so this stored map is never changed.
        return new ConsumeListener(source, options, filter, maxRecords, store, positions);
    }

    /**
     * Follows the records a page looks at; its result is the id under which the state after the
     * page is stored.
     */
    public static class ConsumeListener {

        private final ConsumeContext source;
        private final ConsumerOptions options;
        private final Predicate<DecodedRecord> filter;
        private final int maxRecords;
        private final Function<ConsumeCallbacks, String> store;
        private final Map<TopicPartition, Long> positions;

        public ConsumeListener(final ConsumeContext source, final ConsumerOptions options, final Predicate<DecodedRecord> filter,
                               final int maxRecords, final Function<ConsumeCallbacks, String> store) {
            this(source, options, filter, maxRecords, store, Map.of());
        }

        private ConsumeListener(final ConsumeContext source, final ConsumerOptions options, final Predicate<DecodedRecord> filter,
                                final int maxRecords, final Function<ConsumeCallbacks, String> store, final Map<TopicPartition, Long> positions) {
            this.source = source;
            this.options = options;
            this.filter = filter;
            this.maxRecords = maxRecords;
            this.store = store;
            // Copied into a mutable map, since the seed may be the immutable Map.of() or a stored
            // snapshot.
            this.positions = new HashMap<>(positions);
        }

        /** Records arrive in reading order, so the last one seen in a partition is where the page stopped. */
        public final synchronized void onConsumed(final String topic, final int partition, final long offset) {
            // E.g. a forward read that sees offset 41 stores 42, the next offset to read; a
            // backward read stores 41, the offset the next page stops before. A later call for the
            // same partition overwrites the earlier value.
            positions.put(new TopicPartition(topic, partition), walksBackward(options.getMode()) ? offset : offset + 1);
        }

        /** Per partition where this page starts, for partitions an earlier page has read. */
        final synchronized Map<TopicPartition, Long> getPositions() {
            return Map.copyOf(positions);
        }

        public final synchronized String getResult() {
            // The snapshot is an immutable copy, so later onConsumed calls cannot alter a stored
            // state.
            return store.apply(new ConsumeCallbacks(source, options, filter, maxRecords, Map.copyOf(positions)));
        }
    }
}
