/*
 * Converts one consumed record with raw byte key and value into a DecodedRecord, using the key and
 * value codecs given at construction and one shared character limit. Decoded texts are trimmed to
 * maxSize before they are stored or measured, while the raw bytes and the codec metadata come from
 * the untrimmed input.
 */
package app.decode;

import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import ct.registry.DeserializationService;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.utils.Bytes;

/**
 * Turns consumed records into decoded ones with the chosen key and value formats. Key and value
 * texts longer than maxSize characters are cut to it.
 */
@RequiredArgsConstructor
public class ClusterSource {

    private final DeserializationService.Codec keyCodec;
    private final DeserializationService.Codec valueCodec;
    private final int maxSize;

    public final DecodedRecord decode(final ConsumerRecord<Bytes, Bytes> record) {
        // A null key or value stays null and is handed to the codec as null.
        final byte[] key = record.key() == null ? null : record.key().get();
        final byte[] value = record.value() == null ? null : record.value().get();
        final String keyText = trim(keyCodec.decode(key));
        final String valueText = trim(valueCodec.decode(value));
        final Map<String, String> headers = new LinkedHashMap<>();
        // Header order is kept; a repeated header key keeps only its last value, and a null header
        // value stays null.
        for (final Header header : record.headers()) {
            headers.put(header.key(), header.value() == null ? null : new String(header.value(), StandardCharsets.UTF_8));
        }
        // The timestamp is shown in the JVM's default zone; keySize and valueSize count characters
        // of the trimmed text (0 when null), and the serialized sizes turn Kafka's -1 for a null
        // into 0.
        return DecodedRecord.builder()
                .partition(record.partition())
                .offset(record.offset())
                .timestamp(OffsetDateTime.ofInstant(Instant.ofEpochMilli(record.timestamp()), ZoneId.systemDefault()))
                .timestampType(record.timestampType())
                .keyString(keyText)
                .valueString(valueText)
                .keyBytes(key)
                .valueBytes(value)
                .headers(headers)
                .keySize(keyText == null ? 0L : keyText.length())
                .valueSize(valueText == null ? 0L : valueText.length())
                .serializedKeySize((long) Math.max(0, record.serializedKeySize()))
                .serializedValueSize((long) Math.max(0, record.serializedValueSize()))
                .keySerde(keyCodec.name())
                .valueSerde(valueCodec.name())
                .keyMeta(keyCodec.metadataOf(key))
                .valueMeta(valueCodec.metadataOf(value))
                .keyDeserializerParameters(Map.of())
                .valueDeserializerParameters(Map.of())
                .build();
    }

    private String trim(final String text) {
        // E.g. with maxSize 5, abcdefg becomes abcde; null and texts of up to 5 characters come
        // back unchanged.
        return text == null || text.length() <= maxSize ? text : text.substring(0, maxSize);
    }
}
