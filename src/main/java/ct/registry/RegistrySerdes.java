/*
 * Converts Kafka record bytes in the Schema Registry wire format to JSON text and back, and offers
 * the registry's subjects as a parameter to choose from. Deserializing and meta check the 5-byte
 * header, then resolve the schema id through schemaOf, which fetches and parses a schema once per
 * registry and id and keeps it in the shared schemas cache. Serializing resolves the chosen
 * subject's latest schema once per serializer function and writes the header before the payload.
 * Every registry call goes through fetch and registry, which turn a missing registry or any
 * failure into a SerializationException; clear drops one registry's cached schemas.
 */
package ct.registry;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.util.JsonFormat;

import ct.clusters.RegistryClient;
import ct.serde.SerdeType.SerdeRole;
import ct.serde.SerializerDescriptor;
import ct.serde.SerializerDescriptor.SerializerOption;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;

/**
 * The "Schema Registry" format: the registry's wire format (magic byte 0, the 4-byte big-endian
 * schema id, then the payload) for AVRO (binary), JSON (JSON Schema: the JSON text) and PROTOBUF
 * (message indexes, then the binary message) schemas, shown and typed as JSON. Producing uses the
 * latest schema of the subject chosen as the {@link #SUBJECT} parameter.
 */
public class RegistrySerdes {

    public static final String NAME = "Schema Registry";
    public static final String SUBJECT = "subject";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A registered schema, parsed: an Avro schema, the first message of a Protobuf schema, or null (JSON). */
    private record Parsed(int id, String type, Object schema) {
    }

    /** Schemas by registry and id: the schema of an id never changes. */
    private final Map<RegistryClient, Map<Integer, Parsed>> schemas = Collections.synchronizedMap(new WeakHashMap<>());

    /** The format with the cluster's subjects to choose from, the topic's own (topic-key, topic-value) first chosen; null without a registry. */
    public final DeserializerOption option(final ClusterContext cluster, final String topic, final SerdeRole role) {
        // Without a registry the format is not offered at all, so callers get null rather than an
        // option with no subjects.
        final RegistryClient client = cluster.getSchemaRegistryClient();
        if (client == null) {
            return null;
        }
        final List<String> subjects;
        try {
            // Sorted so the choices appear in name order; a failure to list them is rethrown as
            // IllegalStateException carrying the cause.
            subjects = client.getAllSubjects(false).stream().sorted().toList();
        } catch (Exception e) {
            throw new IllegalStateException("Could not list the Schema Registry subjects: " + e.getMessage(), e);
        }
        // For topic orders and role KEY this is orders-key, otherwise orders-value; it is
        // preselected only when the registry has such a subject, else no default is set.
        final String own = topic + (role == SerdeRole.KEY ? "-key" : "-value");
        return DeserializerOption.builder().name(NAME).label("Schema Registry (Avro, JSON Schema, Protobuf)")
                .descriptors(List.of(SerializerDescriptor.builder().id(SUBJECT).label(Messages.get("Subject:"))
                        .options(subjects.stream().map(s -> new SerializerOption(s, s)).toList())
                        .defaultOptionId(subjects.contains(own) ? own : null).build()))
                .build();
    }

    /** Encodes JSON text with the latest schema of the subject in the parameters (looked up once). */
    public final Function<String, byte[]> serializer(final ClusterContext cluster, final Map<String, Object> parameters) {
        // Holds the parsed schema per subject for the life of the returned function: the first
        // record fetches it and later records reuse it, so a schema registered afterwards is not
        // seen until a new serializer is made. A failed fetch stores nothing, so the next record
        // tries again.
        final Map<String, Parsed> latest = new ConcurrentHashMap<>(1);
        return text -> {
            // Read on every call, so a change to the parameters map is honoured; a missing map or
            // entry fails each record.
            final Object subject = parameters == null ? null : parameters.get(SUBJECT);
            if (subject == null) {
                throw new SerializationException("No Schema Registry subject chosen");
            }
            final Parsed schema = latest.computeIfAbsent(subject.toString(), s -> fetch(cluster, c -> {
                final Schema found = c.getByVersion(s, -1, false);
                return parse(found.getId(), found.getSchemaType(), found.getSchema());
            }));
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Wire header: magic byte 0, then the id in big-endian order; for example, id 42
                // gives 00 00 00 00 2A before the payload.
                out.write(0);
                out.write(ByteBuffer.allocate(4).putInt(schema.id()).array());
                switch (schema.type()) {
                    case "AVRO" -> {
                        final org.apache.avro.Schema avro = (org.apache.avro.Schema) schema.schema();
                        // The text must follow Avro's JSON encoding for this schema; it is decoded
                        // into a generic datum and then written as binary.
                        final Object datum = new GenericDatumReader<>(avro).read(null, DecoderFactory.get().jsonDecoder(avro, text));
                        final Encoder encoder = EncoderFactory.get().binaryEncoder(out, null);
                        new GenericDatumWriter<>(avro).write(datum, encoder);
                        // The binary encoder buffers, so without this flush the payload would be
                        // missing from out.
                        encoder.flush();
                    }
                    case "PROTOBUF" -> {
                        final DynamicMessage.Builder message = DynamicMessage.newBuilder((Descriptors.Descriptor) schema.schema());
                        // The JSON fills a dynamic message of the first message type, the only one
                        // parse keeps.
                        JsonFormat.parser().merge(text, message);
                        // message indexes [0] (the first message) are written as one 0
                        out.write(0);
                        message.build().writeTo(out);
                    }
                    // JSON schemas and any other type only have the text parsed as JSON and
                    // rewritten compactly; nothing here checks it against the schema.
                    default -> out.write(JSON.writeValueAsBytes(JSON.readTree(text)));
                }
                return out.toByteArray();
            } catch (Exception e) {
                // Any failure, including the header writes, is reported with the schema type,
                // subject and id.
                throw new SerializationException("Could not serialize with the " + schema.type() + " schema of subject "
                        + subject + " (id " + schema.id() + "): " + e.getMessage(), e);
            }
        };
    }

    /** Decodes wire-format bytes to JSON text with the schema their id names. */
    public final String deserialize(final ClusterContext cluster, final byte[] bytes) {
        // Checks the header and resolves the id, calling the registry on first use; failures there
        // are thrown before the switch.
        final Parsed schema = schemaOf(cluster, bytes);
        try {
            switch (schema.type()) {
                case "AVRO" -> {
                    final org.apache.avro.Schema avro = (org.apache.avro.Schema) schema.schema();
                    // Offset 5 skips the magic byte and the 4-byte id; the datum is then written
                    // out in Avro's JSON encoding.
                    final Object datum = new GenericDatumReader<>(avro).read(null, DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final Encoder encoder = EncoderFactory.get().jsonEncoder(avro, out);
                    new GenericDatumWriter<>(avro).write(datum, encoder);
                    encoder.flush();
                    return out.toString(StandardCharsets.UTF_8);
                }
                case "PROTOBUF" -> {
                    final CodedInputStream in = CodedInputStream.newInstance(bytes, 5, bytes.length - 5);
                    // Message indexes are a zigzag count, then that many zigzag indexes. A count
                    // of 0 stands for [0] and keeps the first message, which matches what the
                    // serializer writes.
                    final int count = in.readSInt32();
                    Descriptors.Descriptor type = (Descriptors.Descriptor) schema.schema();
                    for (int i = 0; i < count; i++) {
                        final int index = in.readSInt32();
                        // The first index picks a top-level message of the file, and each later
                        // one a nested type of the previous one. For example, indexes [1, 0]
                        // select the first nested message of the second top-level message.
                        type = i == 0 ? type.getFile().getMessageTypes().get(index) : type.getNestedTypes().get(index);
                    }
                    return JsonFormat.printer().print(DynamicMessage.parseFrom(type, in));
                }
                default -> {
                    // JSON schema payloads are the text itself, decoded as UTF-8 after the header.
                    return new String(bytes, 5, bytes.length - 5, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            throw new SerializationException("Could not deserialize with the " + schema.type() + " schema id " + schema.id() + ": " + e.getMessage(), e);
        }
    }

    /** The schema "type" and "schemaId" of wire-format bytes. */
    public final Map<String, Object> meta(final ClusterContext cluster, final byte[] bytes) {
        final Parsed schema = schemaOf(cluster, bytes);
        return Map.of("type", schema.type(), "schemaId", schema.id());
    }

    /** Drops the schemas kept for the cluster's registry. */
    public final void clear(final ClusterContext cluster) {
        if (cluster.getSchemaRegistryClient() != null) {
            // The next lookup of any id on this registry fetches and parses the schema again.
            schemas.remove(cluster.getSchemaRegistryClient());
        }
    }

    private Parsed schemaOf(final ClusterContext cluster, final byte[] bytes) {
        // Needs at least the 5-byte header; an empty array, or one whose first byte is not 0, is
        // rejected before any registry call.
        if (bytes.length < 5 || bytes[0] != 0) {
            throw new SerializationException("Unknown magic byte: not in the Schema Registry wire format");
        }
        // Bytes 1 to 4 are read as a big-endian int, so 00 00 00 2A gives id 42.
        final int id = ByteBuffer.wrap(bytes, 1, 4).getInt();
        final RegistryClient client = registry(cluster);
        // The outer map is weakly keyed by the client, so its schemas go when the client is no
        // longer referenced. A failing fetch leaves no entry, and the next record retries.
        return schemas.computeIfAbsent(client, _ -> new ConcurrentHashMap<>()).computeIfAbsent(id, _ -> fetch(cluster, c -> {
            final ParsedSchema found = c.getSchemaById(id);
            return parse(id, found.schemaType(), found.canonicalString());
        }));
    }

    private static Parsed parse(final int id, final String type, final String text) throws Exception {
        // Only AVRO and PROTOBUF carry a parsed schema. JSON and any other type keep null, which
        // the default branches of serializer and deserialize never read.
        return new Parsed(id, type, switch (type) {
            case "AVRO" -> new org.apache.avro.Schema.Parser().parse(text);
            // Only the first message type of the .proto text is kept; deserialize reaches the
            // other messages through its file descriptor.
            case "PROTOBUF" -> ProtoFileParser.parse(text).getMessageTypes().getFirst();
            default -> null;
        });
    }

    private interface RegistryCall {
        Parsed apply(RegistryClient client) throws Exception;
    }

    /**
     * Any exception from the call, including a missing registry, is rethrown as
     * SerializationException with a Schema Registry prefix.
     */
    private static Parsed fetch(final ClusterContext cluster, final RegistryCall call) {
        try {
            return call.apply(registry(cluster));
        } catch (Exception e) {
            throw new SerializationException("Schema Registry: " + e.getMessage(), e);
        }
    }

    private static RegistryClient registry(final ClusterContext cluster) {
        if (cluster.getSchemaRegistryClient() == null) {
            throw new SerializationException("The cluster has no Schema Registry configured");
        }
        return cluster.getSchemaRegistryClient();
    }
}
