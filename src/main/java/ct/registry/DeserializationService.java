/*
 * Keeps a fixed list of plain codecs and one RegistrySerdes. Lookups return a plain codec by name,
 * or build a Schema Registry codec bound to a cluster and its parameters. listDeserializers turns
 * the same list into the options shown to the user, so a name stored with a decoded record maps
 * back through codec. Plain codecs reject text that does not parse, and number codecs reject bytes
 * of the wrong length, with IllegalArgumentException or its subclass NumberFormatException.
 */
package ct.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.settings.LayoutSettings;
import ct.net.LoggingConfig;
import ct.serde.SerdeType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The key and value formats the browse and produce screens offer: how a record's bytes become
 * text and back: the plain formats, and the Schema Registry one (RegistrySerdes, through the
 * cluster's registry client).
 */
public class DeserializationService {

    /** One format: its name (as stored with a decoded record), label, encoder, decoder and what it finds in bytes. */
    public record Codec(String name, String label, Function<String, byte[]> encoder, Function<byte[], String> decoder,
                        Function<byte[], Map<String, Object>> metadata) {

        /**
         * For formats that find nothing in the bytes, metadata is always an empty map.
         */
        public Codec(final String name, final String label, final Function<String, byte[]> encoder, final Function<byte[], String> decoder) {
            this(name, label, encoder, decoder, _ -> Map.of());
        }

        /**
         * null passes through in both directions without reaching the functions, so encoders and
         * decoders may assume non-null input.
         */
        public byte[] encode(final String text) {
            return text == null ? null : encoder.apply(text);
        }

        public String decode(final byte[] bytes) {
            return bytes == null ? null : decoder.apply(bytes);
        }

        /** The "type" and "schemaId" the format found in the bytes. */
        public Map<String, Object> metadataOf(final byte[] bytes) {
            return bytes == null ? Map.of() : metadata.apply(bytes);
        }
    }

    public static final String DEFAULT = "String";

    /**
     * The order here is the order in which the options are offered. Fixed-width numbers are
     * big-endian, ByteBuffer's default: "42" as Int32 becomes 00 00 00 2A. The four bytes FF FF FF
     * FF decode as -1 with Int32 and as 4294967295 with UInt32. Hex drops all whitespace before
     * parsing, so "0a 1B" gives two bytes, and it prints lowercase without separators.
     */
    private static final List<Codec> PLAIN = List.of(
            new Codec(DEFAULT, "String (UTF-8)", s -> s.getBytes(StandardCharsets.UTF_8), b -> new String(b, StandardCharsets.UTF_8)),
            new Codec("Int32", "Integer (32 bit)", s -> ByteBuffer.allocate(4).putInt(Integer.parseInt(s.trim())).array(),
                    b -> String.valueOf(fixed(b, 4).getInt())),
            new Codec("Int64", "Long (64 bit)", s -> ByteBuffer.allocate(8).putLong(Long.parseLong(s.trim())).array(),
                    b -> String.valueOf(fixed(b, 8).getLong())),
            new Codec("UInt32", "Unsigned integer (32 bit)", s -> ByteBuffer.allocate(4).putInt(Integer.parseUnsignedInt(s.trim())).array(),
                    b -> Integer.toUnsignedString(fixed(b, 4).getInt())),
            new Codec("UInt64", "Unsigned long (64 bit)", s -> ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(s.trim())).array(),
                    b -> Long.toUnsignedString(fixed(b, 8).getLong())),
            new Codec("Double", "Double (64 bit)", s -> ByteBuffer.allocate(8).putDouble(Double.parseDouble(s.trim())).array(),
                    b -> String.valueOf(fixed(b, 8).getDouble())),
            new Codec("Hex", "Bytes as hex", s -> HexFormat.of().parseHex(s.replaceAll("\\s", "")), b -> HexFormat.of().formatHex(b)));

    private final RegistrySerdes registry = new RegistrySerdes();

    public DeserializationService(final LayoutSettings timeouts, final LoggingConfig proxy) {
    }

    /**
     * Guards the number decoders: a 3-byte value read as Int32 fails with "3 bytes cannot be read
     * as a 32 bit number", and a 5-byte value is not silently cut to its first four.
     */
    private static ByteBuffer fixed(final byte[] bytes, final int length) {
        if (bytes.length != length) {
            throw new IllegalArgumentException(bytes.length + " bytes cannot be read as a " + (length * 8) + " bit number");
        }
        return ByteBuffer.wrap(bytes);
    }

    /** The format of the given name; null gives the default (String). */
    public final Codec codec(final String name) {
        // Only the plain list is searched, so the Schema Registry name throws here; that name is
        // served by the cluster overload.
        final String wanted = name == null ? DEFAULT : name;
        return PLAIN.stream().filter(c -> c.name().equals(wanted)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown format: " + wanted));
    }

    /** The format of the given name for the cluster, with its serializer parameters (the Schema Registry subject). */
    public final Codec codec(final ClusterContext cluster, final String name, final Map<String, Object> parameters) {
        // A new registry codec is made on each call, closing over the cluster so that encoding and
        // decoding use that cluster's registry; other names fall back to the plain lookup.
        return !RegistrySerdes.NAME.equals(name) ? codec(name) : new Codec(name, RegistrySerdes.NAME, registry.serializer(cluster, parameters),
                bytes -> registry.deserialize(cluster, bytes), bytes -> registry.meta(cluster, bytes));
    }

    public final List<DeserializerOption> listDeserializers(final ClusterContext cluster, final String topic, final SerdeType.SerdeRole role) {
        // Plain options come first, in list order, with String as the default; the registry option
        // follows when RegistrySerdes offers one for this topic and role, and Stream.ofNullable
        // drops a null.
        return Stream.concat(PLAIN.stream().map(c -> DeserializerOption.builder()
                .name(c.name()).label(c.label()).isDefault(DEFAULT.equals(c.name())).descriptors(List.of()).build()),
                Stream.ofNullable(registry.option(cluster, topic, role))).toList();
    }

    /** Serializer parameters matching what a record was decoded with; the plain formats take none. */
    public final Map<String, Object> suggestParameters(final ClusterContext cluster, final String topic, final SerdeType.SerdeRole role,
                                                       final String name, final Map<String, String> parameters) {
        return Map.of();
    }

    /** What the Schema Registry of the cluster holds; the plain formats need nothing from it. */
    public final void loadSchemaType(final ClusterContext cluster) {
    }

    /** Drops what is kept for the cluster; the plain formats keep nothing. */
    public final void clear(final ClusterContext cluster) {
        registry.clear(cluster);
    }
}
