/*
 * Wraps a cluster's schema registry client for reading, registering, deleting and configuring
 * subject schemas. Reads go through fetchSchema, which pairs a schema version with the subject's
 * compatibility level, falls back to the global level when the subject has none, and maps registry
 * 404s to SchemaNotFoundException. collectSchemas fetches the latest version of many subjects in
 * batches through BatchRunner and splits the outcomes into schemas and errors instead of failing
 * on the first bad subject. Write calls either pass registry exceptions through or translate
 * selected HTTP statuses into the application's own exceptions.
 */
package app.registry;

import com.brabevex.common.util.ThreadUtils;
import com.brabevex.kafkio.logic.kafka.pt.exception.SchemaCompatibilityException;
import com.brabevex.kafkio.logic.kafka.pt.exception.SchemaNotFoundException;
import com.brabevex.kafkio.logic.kafka.pt.exception.ValidationException;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.schema.Compatibility;
import app.schema.CompatibilityReport;
import app.schema.SchemaDefinition;
import app.schema.SchemaParser;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaRegistryService {

    public final SchemaListResult collectSchemas(final ClusterContext source, Collection<String> schemaNames) {
        List<SchemaFetchResult> schemas = new ArrayList<>();

        List<SchemaFetchResult> schemas1 = BatchRunner.partitionCalls(schemaNames, 20, 5,
        subjects -> {
            List<SchemaFetchResult> schemas2 = new ArrayList<>();
            for (var subject: subjects) {
                log.debug("Fetching schema versions for subject {}", subject);
                SchemaFetchResult result;
                try {
                    var versionedSchema = getLatest(source, subject);
                    result = new SchemaFetchResult(versionedSchema, null);
                } catch (Exception e) {
                    // Recording the error and continuing skips the 5 ms pause, which only follows
                    // successful fetches.
                    schemas2.add(new SchemaFetchResult(null, e));
                    continue;
                }
                schemas2.add(result);
                ThreadUtils.sleep(5, TimeUnit.MILLISECONDS);
            }

            return schemas2;
        }, (s1, s2) -> {
            log.debug("Merging {} and {} results", s1.size(), s2.size());
            // Mutates and returns the first list, so merged results accumulate in it.
            s1.addAll(s2);
            return s1;
        });
        // Guards against BatchRunner returning null, which leaves both the schema list and the
        // error list empty.
        if (schemas1 != null) {
            schemas.addAll(schemas1);
        }

        // Successful results contribute their schema and failed ones their error, so the two lists
        // together have one entry per result.
        var validSchemas = schemas.stream()
                .filter(SchemaFetchResult::isSuccess)
                .map(SchemaFetchResult::getSchema)
                .toList();
        var errors = schemas.stream()
                .filter(result -> !result.isSuccess())
                .map(SchemaFetchResult::getError)
                .collect(Collectors.toList());

        return new SchemaListResult(validSchemas, errors);
    }

    /**
     * Pairs a registry Schema with the compatibility level in effect for its subject; equality
     * covers both fields, so the same schema under a different level is unequal.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class VersionedSchema {
        Schema schema;

        @Getter
        Compatibility compatibility;

        public String getSubject() {
            return schema.getSubject();
        }

        public Integer getVersion() {
            return schema.getVersion();
        }

        public final Integer getId() {
            return schema.getId();
        }

        public final String getSchemaType() {
            return schema.getSchemaType();
        }

        public final List<SchemaReference> getReferences() {
            return schema.getReferences();
        }

        public final String getSchema() {
            return schema.getSchema();
        }
    }

    public static Collection<String> getAllSubjects(ClusterContext source) throws RestClientException, IOException {
        return source.getSchemaRegistryClient().getAllSubjects(false);
    }

    /**
     * Issues one lookup per listed version, each with its own compatibility lookups; the first
     * failing version aborts the whole list through fetchSchema's exceptions.
     */
    public final List<VersionedSchema> getAllVersions(ClusterContext source, String subject) throws RestClientException, IOException {
        return source.getSchemaRegistryClient().getAllVersions(subject)
                .stream()
                .map(version -> fetchSchema(source, subject, version))
                .toList();
    }

    public static VersionedSchema getLatest(ClusterContext source, String subject) {
        // -1 asks the registry for the latest version; it also shows in the not-found message, for
        // example Schema orders(-1) not found.
        return fetchSchema(source, subject, -1);
    }

    private static VersionedSchema fetchSchema(ClusterContext source, String subject, Integer version) {
        var client = source.getSchemaRegistryClient();
        try {
            var schema = client.getByVersion(subject, version, false);
            // Subjects without their own compatibility level use the global one
            var compatibility = fetchCompatibility(source, subject);
            // fetchCompatibility turns a 404 into null, which triggers this fallback; any other
            // registry error propagates to the catch blocks below.
            compatibility = compatibility != null ? compatibility : getGlobalCompatibility(source);

            return new VersionedSchema(schema, compatibility);
        } catch (RestClientException e) {
            // A 404 here can come from the version lookup or the global compatibility lookup,
            // since a subject-level 404 is already absorbed.
            if (e.getStatus() == 404) {
                throw new SchemaNotFoundException("Schema " + subject + "(" + version + ") not found: " + e.getMessage());
            }
            // Other statuses and I/O errors are wrapped unchecked, so callers such as
            // collectSchemas see them as plain runtime failures.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteVersion(ClusterContext source, String subject, Integer version, boolean hardDelete) throws RestClientException, IOException {
        deleteSchemaVersion(source, subject, version, hardDelete);
    }

    public static void deleteLatestVersion(ClusterContext source, String subject) throws RestClientException, IOException {
        // Soft-deletes the latest version; -1 reaches the client as the string "-1" through
        // deleteSchemaVersion.
        deleteSchemaVersion(source, subject, -1, false);
    }

    private static void deleteSchemaVersion(ClusterContext source, String subject, Integer version, boolean hardDelete) throws RestClientException, IOException {
        // The client takes the version as a string, so the integer is converted here.
        source.getSchemaRegistryClient().deleteSchemaVersion(subject, String.valueOf(version), hardDelete);
    }

    public static void deleteSubject(ClusterContext source, String subject, boolean hardDelete) throws RestClientException, IOException {
        source.getSchemaRegistryClient().deleteSubject(subject, hardDelete);
    }

    public static VersionedSchema register(ClusterContext source, String subject, SchemaDefinition schemaDefinition) {
        var client = source.getSchemaRegistryClient();

        try {
            var parsedSchema = SchemaParser.getParsedSchema(schemaDefinition);
            client.register(subject, parsedSchema);
            // The returned schema comes from a separate lookup after registration, so it is
            // whatever the subject's latest version is at that moment.
            return getLatest(source, subject);
        } catch (RestClientException e) {
            // 409 becomes SchemaCompatibilityException and 422 a ValidationException carrying the
            // registry's message; any other status is wrapped.
            if (e.getStatus() == 409) {
                throw new SchemaCompatibilityException();
            }
            if (e.getStatus() == 422) {
                throw new ValidationException("Invalid schema. Error from registry: " + e.getMessage());
            }
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateCompatibility(ClusterContext source, String subject, Compatibility compatibility) throws RestClientException, IOException {
        source.getSchemaRegistryClient().updateCompatibility(subject, compatibility.getValue());
    }

    public static void updateGlobalCompatibility(ClusterContext source, Compatibility compatibility) throws RestClientException, IOException {
        // A null subject makes the client update the global level rather than one subject's.
        source.getSchemaRegistryClient().updateCompatibility(null, compatibility.getValue());
    }

    private static Compatibility fetchCompatibility(ClusterContext source, String subject) throws RestClientException, IOException {
        try {
            return Compatibility.fromValue(source.getSchemaRegistryClient().subjectCompatibility(subject));
        } catch (RestClientException e) {
            // A 404 means the subject has no level of its own and is reported as null; other
            // errors propagate.
            if (e.getStatus() == 404) {
                return null;
            }
            throw e;
        }
    }

    public static Compatibility getGlobalCompatibility(ClusterContext source) throws RestClientException, IOException {
        return Compatibility.fromValue(source.getSchemaRegistryClient().getCompatibility(null));
    }

    public static CompatibilityReport testCompatibility(ClusterContext source, String subject,
                                                        final SchemaDefinition schemaDefinition) throws RestClientException, IOException {
        var parsedSchema = SchemaParser.getParsedSchema(schemaDefinition);
        var response = source.getSchemaRegistryClient().testCompatibilityVerbose(subject, parsedSchema);

        var report = new CompatibilityReport();
        // The verbose check returns the reasons for incompatibility, so an empty list means
        // compatible and the messages are kept as the explanation.
        report.setCompatible(response.isEmpty());
        report.setMessages(response);
        return report;
    }
}
