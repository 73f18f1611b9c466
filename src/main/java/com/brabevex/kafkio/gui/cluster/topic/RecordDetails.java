/*
 * Wraps a consumed record with display data that is computed on first use and then kept: key and
 * value text passed through truncateOneLine with a limit of 200, display types detected from the
 * key and value text, and the timestamp as an Instant. Instances come from fromRecord, which
 * reuses a recent wrapper for the same record object through a small expiring cache of weak
 * references. The static summarize builds a multi-line text report of one record's metadata,
 * headers, key and value, either from the deserialised strings or from the raw bytes.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.util.DisplayTypes;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.cluster.topic.messages.MessageBytes;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;

import ct.util.DisplayFormat;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class RecordDetails {

    // keyed by the record's identity hash code
    private static final Cache<Integer, WeakReference<RecordDetails>> cache =
            CacheBuilder.newBuilder()
                        .maximumSize(100)
                        .expireAfterWrite(2, TimeUnit.MINUTES)
                        .build();

    private final ConsumedRecord record;

    /**
     * Each of these starts as null and is filled on the first call to its getter; a getter whose
     * computed result is null simply computes it again next time.
     */
    private DisplayTypes.DisplayType keyView = null;
    private DisplayTypes.DisplayType valueView = null;
    private String keyText = null;
    private String valueText = null;
    private Instant timestamp = null;

    public static RecordDetails fromRecord(ConsumedRecord record) {
        try {
            // Keys come from System.identityHashCode, so lookup follows the record object rather
            // than its contents.
            int identity = System.identityHashCode(record);
            // On a miss the loader builds and stores a new wrapper; Guava wraps a checked loader
            // failure in ExecutionException, which is rethrown below as an unchecked exception.
            WeakReference<RecordDetails> recordDetailsRef = cache.get(identity, () -> new WeakReference<RecordDetails>(new RecordDetails(record)));
            // A cleared reference means the wrapper was collected while its entry survived; a new
            // wrapper is built and put back under the same key, which restarts its two-minute
            // expiry.
            if (recordDetailsRef.get() == null) {
                RecordDetails recordDetails = new RecordDetails(record);
                cache.put(identity, new WeakReference<>(recordDetails));
                return recordDetails;
            } else {
                return recordDetailsRef.get();
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private RecordDetails(ConsumedRecord record) {
        this.record = record;

        // Pre-Init
        getKeyText();
        getTimestamp();
    }

    private Instant getTimestamp() {
        if (timestamp == null) {
            timestamp = record.getRecord().getTimestamp().toInstant();
        }
        return timestamp;
    }

    public final DisplayTypes.DisplayType getKeyView() {
        if (keyView == null) {
            // Detection runs on the bytes of the key string, not the raw key bytes, so it reflects
            // the deserialised text.
            keyView = DisplayTypes.of(TextUtils.toBytes(record.getRecord().getKeyString()));
        }
        return keyView;
    }

    public final DisplayTypes.DisplayType getValueView() {
        if (valueView == null) {
            valueView = DisplayTypes.of(TextUtils.toBytes(record.getRecord().getValueString()));
        }
        return valueView;
    }

    public final String getKeyText() {
        if (keyText == null) {
            String keyStr = record.getRecord().getKeyString();
            if (keyStr != null) {
                // A null key skips truncation and goes straight to DisplayFormat, which decides
                // how a missing key is shown.
                keyStr = TextUtils.truncateOneLine(keyStr, 200);
            }
            keyText = DisplayFormat.format(keyStr);
        }
        return keyText;
    }

    public final String getValueText() {
        if (valueText == null) {
            String valueStr = record.getRecord().getValueString();
            if (valueStr != null) {
                valueStr = TextUtils.truncateOneLine(valueStr, 200);
            }
            valueText = DisplayFormat.format(valueStr);
        }
        return valueText;
    }

    /**
     * When beforeDeserializer is true, key and value come from the raw bytes through
     * MessageBytes.decode and their labels gain a pre-deserialization suffix; otherwise the
     * deserialised strings are used.
     */
    public static String summarize(ConsumedRecord record, boolean beforeDeserializer) {
        // Headers are rendered as key  =  value and joined with a comma and newline, so two
        // headers give two lines with the first ending in a comma; a null or empty map shows <no
        // headers>.
        String headersSummary = "<no headers>";
        Map<String, String> headers = record.getRecord().getHeaders();
        if (headers != null && !headers.isEmpty()) {
            List<String> l = headers.entrySet()
                                    .stream()
                                    .map(e -> {
                                        return e.getKey()
                                               + "  =  "
                                               + DisplayFormat.format(e.getValue());
                                    })
                                    .toList();
            String keysValues = Joiner.on(",\n")
                                      .join(l);

            headersSummary = keysValues;
        }

        String beforeDeserialiserLabel = beforeDeserializer ? " (pre-deserialization)" : "";

        String key;
        String value;

        if (beforeDeserializer) {
            byte[] keyBytes = record.getRecord().getKeyBytes();
            key = DisplayFormat.format(MessageBytes.decode(keyBytes));
            byte[] valueBytes = record.getRecord().getValueBytes();
            value = DisplayFormat.format(MessageBytes.decode(valueBytes));
        } else {
            key = DisplayFormat.format(record.getRecord().getKeyString());
            value = DisplayFormat.format(record.getRecord().getValueString());

        }

        // A missing type or schemaId entry in the key or value metadata shows as none.
        String keyType = Objects.toString(record.getRecord().getKeyMeta().get("type"), "none");
        String keyId = Objects.toString(record.getRecord().getKeyMeta().get("schemaId"), "none");

        String valueType = Objects.toString(record.getRecord().getValueMeta().get("type"), "none");
        String valueId = Objects.toString(record.getRecord().getValueMeta().get("schemaId"), "none");

        return "Partition: " + record.getRecord().getPartition()
               + "\nOffset: " + record.getRecord().getOffset()
               + "\nTimestamp: " + record.getRecord().getTimestampType() + " " + record.getRecord().getTimestamp()
               + "\nKey schema type: " + keyType

               + "\nKey schema ID: " + keyId
               + "\nValue schema type: " + valueType

               + "\nValue schema ID: " + valueId
               + "\nKey size: " + record.getRecord().getKeySize()
               + "\nValue size: " + record.getRecord().getValueSize()
               + "\n\nHeaders: \n" + headersSummary
               + "\n\nKey" + beforeDeserialiserLabel + ": \n" + key
               + "\n\nValue" + beforeDeserialiserLabel + ": \n" + value
               + "\n";
    }
}
