/*
 * Talks to the registry through a RegistryClient built in setUp, with one random subject per test.
 * Each step runs through SchemaService and is checked against the registry client itself. One test
 * writes three versions, deletes version 1 for good and then the latest softly. The other reads
 * and deletes a subject the registry never had.
 */
package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.gui.GuiTestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.result.Result;
import app.schema.SchemaDefinition;
import app.schema.SchemaParser;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.logic.kafka.pt.exception.SchemaNotFoundException;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import ct.clusters.RegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schema Registry jobs through SchemaService against the stand-in registry the hosts script starts on
 * 127.0.0.1:18081: only what SchemaRegistryViewTest does not reach. It deletes one version softly and
 * the latest for good; here a version goes for good (soft first) and the latest softly, and a subject
 * the registry does not know is read and deleted.
 */
class SchemaServiceTest {

    static SchemaService service;
    static ClusterContext cluster;
    /**
     * A new instance per test gives each test its own subject, and the "-value" ending gives the
     * subject a value-subject name.
     */
    final String subject = "test-" + UUID.randomUUID() + "-value";

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        new AppDependencyFactory();
        service = instantiateModelOrService(SchemaService.class);
        cluster = new ClusterContext();
        cluster.setSchemaRegistryClient(new RegistryClient(new RestService(GuiTestSupport.REGISTRY), 1, List.of(), Map.of(), Map.of()));
    }

    /**
     * A record schema named Order with a string id. fields is appended after id, so it must start
     * with a comma or be empty.
     */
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

    @Test
    void deletesAVersionForGoodAndTheLatestSoftly() throws Exception {
        var client = cluster.getSchemaRegistryClient();
        // Field names f0 to f2 make each schema differ, so the three calls give versions 1, 2 and
        // 3.
        for (int i = 0; i < 3; i++) {
            ok(service.createOrUpdateSchema(cluster, subject, definition(SchemaParser.AVRO, avro(",{\"name\":\"f" + i + "\",\"type\":\"int\",\"default\":0}"))));
        }
        // true deletes version 1 for good, soft delete first.
        ok(service.deleteSchemaVersion(cluster, subject, 1, true));
        assertEquals(List.of(2, 3), client.getAllVersions(subject));
        // Even with lookupDeleted set, version 1 cannot be read.
        assertThrows(RestClientException.class, () -> client.getByVersion(subject, 1, true));
        // false deletes the latest, version 3, softly.
        ok(service.deleteLatestSchema(cluster, subject, false));
        // A softly deleted version drops out of the version list.
        assertEquals(List.of(2), client.getAllVersions(subject));
        // It can still be read by asking for deleted versions.
        assertEquals(3, client.getByVersion(subject, 3, true).getVersion());
    }

    @Test
    void aSubjectTheRegistryDoesNotKnowIsNotFound() {
        // Reading an unknown subject gives a failed Result, not a throw, whose root cause is
        // SchemaNotFoundException.
        assertInstanceOf(SchemaNotFoundException.class, ExceptionUtils.getRootCause(service.getSchemas(cluster, subject).getError()));
        // Deleting it also comes back as a failed Result.
        assertFalse(service.deleteSchema(cluster, subject, false, true).isSuccess());
    }
}
