package ct.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.schema.SchemaDefinition;
import app.schema.SchemaParser;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import ct.clusters.RegistryClient;
import ct.serde.SerdeType.SerdeRole;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Schema Registry format against a stand-in registry the test starts: Avro to the wire format and back. */
class RegistrySerdesTest {

    static Process registry;
    static final ClusterContext cluster = new ClusterContext();

    @BeforeAll
    static void startRegistry() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        registry = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/servers/SchemaRegistryServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // the server prints one line once it listens
        new BufferedReader(new InputStreamReader(registry.getInputStream())).readLine();
        cluster.setSchemaRegistryClient(new RegistryClient(new RestService("http://127.0.0.1:" + port), 1, List.of(), Map.of(), Map.of()));
    }

    @AfterAll
    static void stopRegistry() {
        registry.destroy();
    }

    @Test
    void avroValueRoundTrip() throws Exception {
        SchemaDefinition definition = new SchemaDefinition();
        definition.setSchemaType(SchemaParser.AVRO);
        definition.setSchema("{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}");
        int id = cluster.getSchemaRegistryClient().register("orders-value", SchemaParser.getParsedSchema(definition));
        RegistrySerdes serdes = new RegistrySerdes();
        assertEquals("orders-value", serdes.option(cluster, "orders", SerdeRole.VALUE).getDescriptors().getFirst().getDefaultOptionId());

        byte[] bytes = serdes.serializer(cluster, Map.of(RegistrySerdes.SUBJECT, "orders-value")).apply("{\"id\": \"a-1\", \"qty\": 3}");
        assertEquals(0, bytes[0]);
        assertEquals(id, ByteBuffer.wrap(bytes, 1, 4).getInt());
        assertEquals("{\"id\":\"a-1\",\"qty\":3}", serdes.deserialize(cluster, bytes));
        assertEquals(Map.of("type", "AVRO", "schemaId", id), serdes.meta(cluster, bytes));
        // JSON that breaks the schema is not serialized
        assertThrows(SerializationException.class, () -> serdes.serializer(cluster, Map.of(RegistrySerdes.SUBJECT, "orders-value"))
                .apply("{\"id\": \"a-1\", \"qty\": \"three\"}"));
    }
}
