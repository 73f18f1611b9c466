// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static io.confluent.kafka.schemaregistry.client.rest.RestService.encode;

/** Registry calls by subject; every call asks the registry (no answers are kept). */
public class CachedSchemaRegistryClient {
    public static final Map<String, String> DEFAULT_REQUEST_PROPERTIES = Map.of("Content-Type", RestService.CONTENT_TYPE);

    private final RestService restService;

    public CachedSchemaRegistryClient(RestService restService, int identityMapCapacity, List<SchemaProvider> providers,
            Map<String, ?> configs, Map<String, String> httpHeaders) {
        this.restService = restService;
        if (httpHeaders != null && !httpHeaders.isEmpty()) {
            restService.setHttpHeaders(httpHeaders);
        }
    }

    public Collection<String> getAllSubjects(boolean lookupDeletedSubjects) throws IOException, RestClientException {
        return call("GET", "/subjects?deleted=" + lookupDeletedSubjects, null, new TypeReference<List<String>>() { });
    }

    public List<Integer> getAllVersions(String subject) throws IOException, RestClientException {
        return call("GET", "/subjects/" + encode(subject) + "/versions", null, new TypeReference<>() { });
    }

    /** Version -1 is the latest one. */
    public Schema getByVersion(String subject, int version, boolean lookupDeletedSchema) throws IOException, RestClientException {
        String v = version == -1 ? "latest" : String.valueOf(version);
        return call("GET", "/subjects/" + encode(subject) + "/versions/" + v + "?deleted=" + lookupDeletedSchema, null,
                new TypeReference<>() { });
    }

    /** The schema registered under the id. */
    public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
        Schema found = call("GET", "/schemas/ids/" + id, null, new TypeReference<>() { });
        return new ParsedSchema() {
            public String schemaType() {
                return found.getSchemaType();
            }

            public String canonicalString() {
                return found.getSchema();
            }

            public List<SchemaReference> references() {
                return found.getReferences();
            }
        };
    }

    /** Registers the schema as the subject's next version (or finds it there) and returns its id. */
    public int register(String subject, ParsedSchema schema) throws IOException, RestClientException {
        Map<String, Integer> answer = call("POST", "/subjects/" + encode(subject) + "/versions", body(schema),
                new TypeReference<>() { });
        return answer.get("id");
    }

    public Integer deleteSchemaVersion(String subject, String version, boolean permanentDelete) throws IOException, RestClientException {
        return call("DELETE", "/subjects/" + encode(subject) + "/versions/" + encode(version) + "?permanent=" + permanentDelete,
                null, new TypeReference<>() { });
    }

    public List<Integer> deleteSubject(String subject, boolean permanentDelete) throws IOException, RestClientException {
        return call("DELETE", "/subjects/" + encode(subject) + "?permanent=" + permanentDelete, null, new TypeReference<>() { });
    }

    /** Sets the subject's compatibility level, or the global one for a null subject. */
    public String updateCompatibility(String subject, String compatibility) throws IOException, RestClientException {
        Map<String, String> answer = call("PUT", configPath(subject), Map.of("compatibility", compatibility),
                new TypeReference<>() { });
        return answer.get("compatibility");
    }

    /** The subject's own compatibility level, or the global one for a null subject. */
    public String getCompatibility(String subject) throws IOException, RestClientException {
        return restService.getConfig(DEFAULT_REQUEST_PROPERTIES, subject, false).getCompatibilityLevel();
    }

    /** The reasons the schema is incompatible with the subject's latest version; empty when compatible. */
    public List<String> testCompatibilityVerbose(String subject, ParsedSchema schema) throws IOException, RestClientException {
        Map<String, Object> answer = call("POST", "/compatibility/subjects/" + encode(subject) + "/versions/latest?verbose=true",
                body(schema), new TypeReference<>() { });
        if (Boolean.TRUE.equals(answer.get("is_compatible"))) {
            return List.of();
        }
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) answer.getOrDefault("messages", List.of());
        return messages;
    }

    private static String configPath(String subject) {
        return subject == null ? "/config" : "/config/" + encode(subject);
    }

    private static Map<String, Object> body(ParsedSchema schema) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schema", schema.canonicalString());
        if (!"AVRO".equals(schema.schemaType())) {
            body.put("schemaType", schema.schemaType());
        }
        if (schema.references() != null && !schema.references().isEmpty()) {
            body.put("references", schema.references());
        }
        return body;
    }

    private <T> T call(String method, String path, Object body, TypeReference<T> type) throws IOException, RestClientException {
        return restService.httpRequest(method, path, body, DEFAULT_REQUEST_PROPERTIES, type);
    }
}
