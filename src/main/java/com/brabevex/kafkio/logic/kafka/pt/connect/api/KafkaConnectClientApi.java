/*
 * Wraps the Kafka Connect REST interface. Each public method builds a URL under the base address,
 * mostly through connector, and hands it to call, which sends the request, turns an error status
 * into an IOException and parses any answer into a JsonNode. The void methods drop that answer.
 * Instances hold only the base URL and the injected OkHttpClient, and all of them share one static
 * ObjectMapper that writes request bodies and reads answers as trees.
 */
package com.brabevex.kafkio.logic.kafka.pt.connect.api;

import com.brabevex.kafkio.logic.kafka.pt.model.NewConnectorDTO;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * REST calls to one Kafka Connect cluster. The OkHttpClient carries the endpoint's headers, TLS,
 * proxy and timeouts. An error answer becomes an IOException with Kafka Connect's message.
 */
public class KafkaConnectClientApi {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final MediaType JSON = MediaType.get("application/json");

    private final HttpUrl url;
    private final OkHttpClient http;

    public KafkaConnectClientApi(String url, OkHttpClient http) {
        // Surrounding spaces are trimmed before parsing. HttpUrl.get throws
        // IllegalArgumentException for a malformed or non-http(s) address, so a bad URL fails when
        // the object is built rather than on the first call.
        this.url = HttpUrl.get(url.trim());
        this.http = http;
    }

    /** GET /connectors?expand=status&expand=info: {name: {info, status}} of every connector. */
    public JsonNode listConnectors() throws IOException {
        return call("GET", url.newBuilder().addPathSegment("connectors")
                .addQueryParameter("expand", "status").addQueryParameter("expand", "info").build(), null);
    }

    /** GET /connectors/{name}: name, config, tasks and type. */
    public JsonNode getConnector(String name) throws IOException {
        return call("GET", connector(name).build(), null);
    }

    /** GET /connectors/{name}/status: connector and task states. */
    public JsonNode getConnectorStatus(String name) throws IOException {
        return call("GET", connector(name, "status").build(), null);
    }

    /** GET /connectors/{name}/topics: {name: {topics: [...]}}. */
    public JsonNode getConnectorTopics(String name) throws IOException {
        return call("GET", connector(name, "topics").build(), null);
    }

    /**
     * GET /connectors/{name}/config: the connector's config as a JSON object.
     */
    public JsonNode getConnectorConfig(String name) throws IOException {
        return call("GET", connector(name, "config").build(), null);
    }

    /** GET /connectors/{name}/tasks: [{id: {connector, task}, config}]. */
    public JsonNode getConnectorTasks(String name) throws IOException {
        return call("GET", connector(name, "tasks").build(), null);
    }

    /**
     * Sent as a PUT with an empty JSON body, because call gives every method except GET and DELETE
     * a body.
     */
    public void pauseConnector(String name) throws IOException {
        call("PUT", connector(name, "pause").build(), null);
    }

    public void resumeConnector(String name) throws IOException {
        call("PUT", connector(name, "resume").build(), null);
    }

    public void stopConnector(String name) throws IOException {
        call("PUT", connector(name, "stop").build(), null);
    }

    /** POST /connectors/{name}/restart; with includeTasks its tasks (all, or only the failed ones) restart too. */
    public void restartConnector(String name, boolean includeTasks, boolean onlyFailed) throws IOException {
        // Both flags always go as query parameters with the text "true" or "false". For example,
        // (name, true, false) asks for the connector and all of its tasks to restart.
        call("POST", connector(name, "restart").addQueryParameter("includeTasks", String.valueOf(includeTasks))
                .addQueryParameter("onlyFailed", String.valueOf(onlyFailed)).build(), null);
    }

    /**
     * Builds /connectors/{name}/tasks/{taskId}/restart, with the number written as a decimal path
     * segment.
     */
    public void restartTask(String name, int taskId) throws IOException {
        call("POST", connector(name, "tasks").addPathSegment(String.valueOf(taskId)).addPathSegment("restart").build(), null);
    }

    /**
     * Sent without a body, like every DELETE.
     */
    public void deleteConnector(String name) throws IOException {
        call("DELETE", connector(name).build(), null);
    }

    /** DELETE /connectors/{name}/offsets; Kafka Connect accepts it only for a stopped connector. */
    public void resetConnectorOffsets(String name) throws IOException {
        call("DELETE", connector(name, "offsets").build(), null);
    }

    /** POST /connectors {name, config}: the created connector's info. */
    public JsonNode createConnector(NewConnectorDTO connector) throws IOException {
        // The DTO is serialized with MAPPER, so its JSON property names are what Kafka Connect
        // receives.
        return call("POST", url.newBuilder().addPathSegment("connectors").build(), connector);
    }

    /** PUT /connectors/{name}/config: the connector's info with the new config. */
    public JsonNode updateConnectorConfig(String name, Map<String, Object> config) throws IOException {
        // The map becomes the JSON object sent as the request body.
        return call("PUT", connector(name, "config").build(), config);
    }

    private HttpUrl.Builder connector(String name, String... path) {
        // addPathSegment percent-encodes each segment, so a name containing '/' or a space stays
        // one segment; for example, "a b" becomes a%20b.
        HttpUrl.Builder builder = url.newBuilder().addPathSegment("connectors").addPathSegment(name);
        for (String segment : path) {
            builder.addPathSegment(segment);
        }
        return builder;
    }

    private JsonNode call(String method, HttpUrl target, Object body) throws IOException {
        // A given body is JSON-encoded. Without one, GET and DELETE send no body and other methods
        // get an empty JSON body, because OkHttp's Request.Builder.method rejects a null body for
        // POST and PUT.
        RequestBody requestBody = body != null
                ? RequestBody.create(MAPPER.writeValueAsBytes(body), JSON)
                : "GET".equals(method) || "DELETE".equals(method) ? null : RequestBody.create(new byte[0], JSON);
        Request request = new Request.Builder().url(target).header("Accept", "application/json")
                .method(method, requestBody).build();
        // try-with-resources closes the response, which releases its connection even when an
        // exception is thrown.
        try (Response response = http.newCall(request).execute()) {
            // The body is read in full as a string, and a missing body counts as empty text.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // Only a body that starts with '{' is searched for Kafka Connect's message field.
                // asText(null) yields null when that field is missing, which falls back to text
                // such as "Kafka Connect answered 404 to GET /connectors/x". A body that starts
                // with '{' but is not valid JSON makes readTree throw its own parse error instead.
                String message = text.strip().startsWith("{") ? MAPPER.readTree(text).path("message").asText(null) : null;
                throw new IOException(message != null ? message
                        : "Kafka Connect answered " + response.code() + " to " + method + " " + target.encodedPath());
            }
            // A blank success answer returns null rather than being parsed, so callers of the
            // JsonNode methods must allow for null.
            return text.isBlank() ? null : MAPPER.readTree(text);
        }
    }
}
