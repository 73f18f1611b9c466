/*
 * Holds the settings of one topic read, built once through the Lombok builder, and turns them into
 * what the reader needs: a ConsumerOptions for seeking and paging, the key and value format names,
 * and a record predicate for the text filter. Every field but query is final, so only
 * setResumePoint changes an instance after building, moving the cursor from one page to the next.
 */
package com.brabevex.kafkio.logic.kafka.client;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerOptions;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;

/**
 * A topic read as the messages tab sets it up: seek mode and start, partitions (empty for all),
 * formats, page and trim size, and a text filter over the chosen record parts. The query is the
 * cursor of the page to go on from (null for the first page).
 */
@Getter
@Builder
public class KafkaConsumerClient {

    /** The record parts the text filter looks at. */
    public enum Component { KEY, VALUE, HEADERS }

    private final boolean caseSensitive;
    private final List<Component> components;
    private final String filter;
    private final DeserializerOption keySerDes;
    private final DeserializerOption valueSerDes;
    private final int pageSize;
    private final int maxSize;
    private final List<PartitionInfo3> partitions;
    private final Long startTime;
    private final long offset;
    private final SearchType startPosition;
    /**
     * Not final, unlike the other fields, so setResumePoint can move the cursor after the builder
     * has run.
     */
    private String query;
    /** Set to read with these options instead of the ones above. */
    private final ConsumerOptions consumerOptions;

    public final void setResumePoint(final String query) {
        this.query = query;
    }

    public final boolean hasFilter() {
        return !Strings.isNullOrEmpty(filter);
    }

    public final SearchType getMode() {
        return startPosition;
    }

    /** The offset or the epoch millis the mode starts or ends at. */
    public final Long getStartPosition() {
        // The two timestamp modes use startTime, which may be null. Every other mode uses the
        // primitive offset, boxed, which is 0 when the builder left it unset. For example,
        // FROM_TIMESTAMP with startTime 5000 gives 5000, while a mode with offset 42 gives 42.
        return startPosition == SearchType.FROM_TIMESTAMP || startPosition == SearchType.TO_TIMESTAMP ? startTime : offset;
    }

    public final Integer getLimit() {
        return pageSize;
    }

    public final ConsumerOptions getOptions() {
        // Explicit options win. Otherwise they are built from the fields with no topic set, the
        // mode as given and the position from getStartPosition.
        return consumerOptions != null ? consumerOptions : ConsumerOptions.create(startPosition, null, partitions, getStartPosition(), pageSize);
    }

    public final String getKeyFormat() {
        return keySerDes == null ? null : keySerDes.getName();
    }

    public final String getValueFormat() {
        return valueSerDes == null ? null : valueSerDes.getName();
    }

    /** Records pass when the filter text is in one of the chosen parts (all records when there is no filter). */
    public final Predicate<DecodedRecord> getFetchStrategy() {
        if (!hasFilter()) {
            // Without a filter every record passes.
            return _ -> true;
        }
        // The filter is lowered once here with Locale.ROOT rather than once per record. The record
        // text is lowered the same way, so "Ab" matches "xaBy" when caseSensitive is false.
        final String wanted = caseSensitive ? filter : filter.toLowerCase(Locale.ROOT);
        // Null text, such as a record without a key, never matches.
        final Predicate<String> contains = text -> text != null && (caseSensitive ? text : text.toLowerCase(Locale.ROOT)).contains(wanted);
        // A part is searched only when it is listed in components, so components must be non-null
        // whenever a filter is set. Header names and header values are both searched, and
        // getHeaders must be non-null when HEADERS is listed.
        return record -> components.contains(Component.KEY) && contains.test(record.getKeyString())
                || components.contains(Component.VALUE) && contains.test(record.getValueString())
                || components.contains(Component.HEADERS) && record.getHeaders().entrySet().stream()
                .anyMatch(h -> contains.test(h.getKey()) || contains.test(h.getValue()));
    }
}
