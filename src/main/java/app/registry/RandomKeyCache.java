/*
 * Registers consume callbacks under short random ids so they can be looked up later by id; the
 * listener built by createHandle receives store as its callback for that registration.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import app.kafka.consume.ConsumeCallbacks;
import app.kafka.context.ConsumeContext;

import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.RandomStringUtils;

public final class RandomKeyCache {
    /**
     * Bounded to 50000 entries; beyond that Guava evicts entries, so find may return empty for an
     * id that was issued.
     */
    private final Cache<String, ConsumeCallbacks> cache = CacheBuilder.newBuilder()
            .maximumSize(50000)
            .build();

    public final ConsumeCallbacks.ConsumeListener createHandle(final ConsumeContext source, final ConsumerOptions options, final Predicate<DecodedRecord> filter, final int maxRecords) {
        return new ConsumeCallbacks.ConsumeListener(source, options, filter, maxRecords, this::store);
    }

    public final Optional<ConsumeCallbacks> find(String id) {
        return Optional.ofNullable(cache.getIfPresent(id));
    }

    public final String store(ConsumeCallbacks handle) {
        // Ids are 8 characters drawn from letters and digits.
        var id = RandomStringUtils.random(8, true, true);
        cache.put(id, handle);

        return id;
    }

}
