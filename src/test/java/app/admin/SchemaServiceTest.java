package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.registry.SchemaRegistryService.VersionedSchema;
import app.result.Result;
import app.schema.Compatibility;
import app.schema.SchemaDefinition;
import app.schema.SchemaParser;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.pt.exception.SchemaCompatibilityException;
import com.brabevex.kafkio.logic.kafka.pt.exception.SchemaNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.exception.ValidationException;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import ct.clusters.RegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Schema Registry jobs through SchemaService against the stand-in registry the hosts script starts on 127.0.0.1:18081. */
class SchemaServiceTest {

    static SchemaService service;
    static ClusterContext cluster;
    static ClusterStateManager view;
    final String subject = "test-" + UUID.randomUUID() + "-value";

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        new AppDependencyFactory();
        view = instantiateModelOrService(ClusterStateManager.class);
        service = instantiateModelOrService(SchemaService.class);
        cluster = new ClusterContext();
        cluster.setSchemaRegistryClient(new RegistryClient(new RestService("http://127.0.0.1:18081"), 1, List.of(), Map.of(), Map.of()));
    }

    static String avro(String fields) {
        return "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}" + fields + "]}";
    }

    static SchemaDefinition definition(SchemaParser type, String text) {
        SchemaDefinition definition = new SchemaDefinition();
        definition.setSchemaType(type);
        definition.setSchema(text);
        return definition;
    }

    static <T> T ok(Result<T> result) throws CtFxException {
        return result.throwIfFailed().getValue();
    }

    /** What the dialogs show for a failed call: the root cause message. */
    static String shownError(Result<?> result) {
        CtFxException e = assertThrows(CtFxException.class, result::throwIfFailed);
        return ExceptionUtils.getRootCauseMessage(e);
    }

    static void fxSync() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    void registerListSubjectsAndVersions() throws Exception {
        VersionedSchema first = ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(""))));
        assertEquals(1, first.getVersion());
        VersionedSchema second = ok(service.createOrUpdateSchema(cluster, subject,
                definition(SchemaParser.AVRO, avro(",{\"name\":\"qty\",\"type\":\"int\",\"default\":0}"))));
        assertEquals(2, second.getVersion());
        assertEquals("AVRO", second.getSchemaType());
        // the same schema again is no new version
        assertEquals(second.getId(), ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, second.getSchema()))).getId());

        var all = ok(service.listAllSchemas(cluster, true));
        assertFalse(all.hasErrors());
        assertTrue(all.getSchemas().stream().anyMatch(s -> s.getSubject().equals(subject) && s.getVersion() == 2));
        assertEquals(List.of(1, 2), ok(service.listSchemaVersions(cluster, subject)).stream().map(VersionedSchema::getVersion).toList());
        assertEquals(second.getSchema(), ok(service.getSchemas(cluster, subject)).getSchema());

        ok(service.createOrUpdateSchema(cluster, subject + "-json",
                definition(SchemaParser.JSON, "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}}}")));
        assertEquals("JSON", ok(service.getSchemas(cluster, subject + "-json")).getSchemaType());
        assertInstanceOf(SchemaNotFoundException.class, ExceptionUtils.getRootCause(service.getSchemas(cluster, subject + "-none").getError()));
    }

    @Test
    void compatibilityGetSetAndTest() throws Exception {
        Compatibility global = ok(service.getGlobalCompatibility(cluster));
        try {
            ok(service.setGlobalCompatibility(cluster, Compatibility.FULL));
            assertEquals(Compatibility.FULL, ok(service.getGlobalCompatibility(cluster)));
        } finally {
            ok(service.setGlobalCompatibility(cluster, global));
        }
        ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(""))));
        ok(service.setSchemaCompatibility(cluster, subject, Compatibility.BACKWARD));
        assertEquals(Compatibility.BACKWARD, ok(service.getSchemas(cluster, subject)).getCompatibility());

        var compatible = ok(service.checkSchemaCompatibility(cluster, subject,
                definition(SchemaParser.AVRO, avro(",{\"name\":\"note\",\"type\":\"string\",\"default\":\"\"}"))));
        assertTrue(compatible.getCompatible());
        var incompatible = ok(service.checkSchemaCompatibility(cluster, subject,
                definition(SchemaParser.AVRO, avro(",{\"name\":\"note\",\"type\":\"string\"}"))));
        assertFalse(incompatible.getCompatible());
        assertTrue(incompatible.getMessages().getFirst().contains("'note' has no default"), incompatible.getMessages().toString());

        ok(service.setSchemaCompatibility(cluster, subject, Compatibility.NONE));
        assertTrue(ok(service.checkSchemaCompatibility(cluster, subject,
                definition(SchemaParser.AVRO, avro(",{\"name\":\"note\",\"type\":\"string\"}")))).getCompatible());
    }

    @Test
    void incompatibleOrInvalidSchemaGivesTheShownError() throws Exception {
        ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(""))));
        ok(service.setSchemaCompatibility(cluster, subject, Compatibility.BACKWARD));
        Result<VersionedSchema> refused = service.createOrUpdateSchema(cluster, subject,
                definition(SchemaParser.AVRO, avro(",{\"name\":\"qty\",\"type\":\"int\"}")));
        assertInstanceOf(SchemaCompatibilityException.class, ExceptionUtils.getRootCause(refused.getError()));
        assertTrue(shownError(refused).contains("incompatible"), shownError(refused));

        Result<VersionedSchema> invalid = service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, "{\"type\":\"recrod\"}"));
        assertInstanceOf(ValidationException.class, ExceptionUtils.getRootCause(invalid.getError()));
        assertTrue(shownError(invalid).contains("Invalid schema"), shownError(invalid));
        assertEquals(1, ok(service.listSchemaVersions(cluster, subject)).size());
    }

    @Test
    void deleteSoftAndHard() throws Exception {
        var client = cluster.getSchemaRegistryClient();
        for (int i = 0; i < 4; i++) {
            ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(",{\"name\":\"f" + i + "\",\"type\":\"int\",\"default\":0}"))));
        }
        ok(service.deleteSchemaVersion(cluster, subject, 1, false));
        assertEquals(List.of(2, 3, 4), client.getAllVersions(subject));
        ok(service.deleteSchemaVersion(cluster, subject, 2, true));
        assertEquals(List.of(3, 4), client.getAllVersions(subject));
        assertEquals(1, client.getByVersion(subject, 1, true).getVersion());
        ok(service.deleteLatestSchema(cluster, subject, false));
        assertEquals(List.of(3), client.getAllVersions(subject));

        ok(service.listAllSchemas(cluster, true));
        fxSync();
        ok(service.deleteLatestSchema(cluster, subject, true));
        assertFalse(client.getAllSubjects(false).contains(subject));
        assertTrue(client.getAllSubjects(true).contains(subject));

        ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(""))));
        ok(service.deleteSchema(cluster, subject, false, true));
        assertFalse(client.getAllSubjects(false).contains(subject));
        assertTrue(client.getAllSubjects(true).contains(subject));

        String other = subject + "-hard";
        ok(service.createOrUpdateSchema(cluster, other, definition(SchemaParser.AVRO, avro(""))));
        ok(service.deleteSchema(cluster, other, true, true));
        assertFalse(client.getAllSubjects(true).contains(other));
        assertFalse(service.deleteSchema(cluster, other, false, true).isSuccess());
    }
}
