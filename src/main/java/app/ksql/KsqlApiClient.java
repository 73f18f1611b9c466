/*
 * Routes KSQL work for one cluster: parse classifies and normalises typed text, the query and
 * admin methods delegate to the ksqlDB client registered under a server name, and executeStatement
 * bypasses that client with an HTTP POST whose response body is returned unparsed. listConnectors
 * and describeClusters combine several client calls into one result. Apart from describeClusters,
 * every call returns a future and does not block.
 */
package app.ksql;

import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.Security;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ct.clusters.ClientFactory;

import io.confluent.ksql.api.client.Client;
import io.confluent.ksql.api.client.QueryInfo;
import io.confluent.ksql.api.client.Row;
import io.confluent.ksql.api.client.StreamInfo;
import io.confluent.ksql.api.client.StreamedQueryResult;
import io.confluent.ksql.api.client.TableInfo;
import io.confluent.ksql.api.client.TopicInfo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs KSQL on the ksqlDB server that a cluster names ksqlDbName, through the client kept in
 * ClusterContext.getKsqldbClients(); a typed statement, whose raw answer the program shows, goes to
 * the server's /ksql endpoint directly.
 */
@Slf4j
public class KsqlApiClient {
    /** Pull queries without their own LIMIT get this one. */
    private static final int PULL_QUERY_LIMIT = 10000;
    /**
     * Matches line comments up to the line break and block comments, non-greedily, across lines.
     */
    private static final Pattern COMMENTS = Pattern.compile("--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern EMIT_CHANGES = Pattern.compile("\\bEMIT\\s+CHANGES\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the end, so only a trailing LIMIT n counts as the query's own limit.
     */
    private static final Pattern LIMIT = Pattern.compile("\\bLIMIT\\s+\\d+\\s*$", Pattern.CASE_INSENSITIVE);
    private static final String KSQL_JSON = "application/vnd.ksql.v1+json";
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();

    private static Client client(ClusterContext clusterContext, String ksqlDbName) {
        // The name must be a key of getKsqldbClients(); Map.get gives null for any other name.
        return clusterContext.getKsqldbClients().get(ksqlDbName);
    }

    /** SELECT … EMIT CHANGES is a push query, another SELECT a pull query (limited to 10000 rows), anything else a statement. */
    public ParsedStatement parse(String sql) {
        String text = COMMENTS.matcher(sql).replaceAll(" ").strip();
        // Loops so that several trailing semicolons, even with spaces between them, are all
        // removed.
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).strip();
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        if (!text.toUpperCase(Locale.ROOT).startsWith("SELECT")) {
            return new ParsedStatement(text, StatementType.STATEMENT, false);
        }
        // Checked before the limit, so a push query that has a LIMIT stays QUERY_STREAM.
        if (EMIT_CHANGES.matcher(text).find()) {
            return new ParsedStatement(text, StatementType.QUERY_STREAM, false);
        }
        if (LIMIT.matcher(text).find()) {
            return new ParsedStatement(text, StatementType.QUERY, false);
        }
        // E.g. select * from t; becomes select * from t LIMIT 10000 with the flag true, while
        // select * from t limit 5 stays as typed with the flag false.
        return new ParsedStatement(text + " LIMIT " + PULL_QUERY_LIMIT, StatementType.QUERY, true);
    }

    public CompletableFuture<StreamedQueryResult> streamQuery(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        return client(clusterContext, ksqlDbName).streamQuery(sql, properties);
    }

    public CompletableFuture<List<Row>> executeQuery(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        return client(clusterContext, ksqlDbName).executeQuery(sql, properties);
    }

    /**
     * Posts the statement to the server's /ksql endpoint, whose URL, credentials and headers the cluster's ksqlDB
     * settings of that name give; the server's raw JSON answer.
     */
    public CompletableFuture<KsqlResponse> executeStatement(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        // When several ksqlDB settings share the name the last one wins; none matching throws
        // NoSuchElementException before any request is built.
        Security endpoint = ClientFactory.ksqlSecurities(clusterContext.getClusterProperties()).stream()
              .filter(security -> ksqlDbName.equals(security.getName())).reduce((first, last) -> last).orElseThrow();
        // Resolving the absolute path /ksql replaces any path in the configured URL while keeping
        // scheme, host and port.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint.getUrl().trim()).resolve("/ksql"))
              .header("Content-Type", KSQL_JSON).header("Accept", KSQL_JSON);
        ClientFactory.headers(endpoint).forEach(request::header);
        try {
            // The semicolon that parse strips is added back; the body carries the SQL and the
            // properties as streamsProperties.
            request.POST(HttpRequest.BodyPublishers.ofByteArray(
                  objectMapper.writeValueAsBytes(Map.of("ksql", sql + ";", "streamsProperties", properties))));
        } catch (JsonProcessingException e) {
            // A serialization failure is returned as a failed future rather than thrown, the same
            // way HTTP failures reach the caller.
            return CompletableFuture.failedFuture(e);
        }
        return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            // Any status outside 200 to 299 fails the future with an IllegalStateException
            // carrying the server's message.
            if (response.statusCode() / 100 != 2) {
                String body = new String(response.body(), StandardCharsets.UTF_8);
                throw new IllegalStateException("Received " + response.statusCode() + " response from server: " + message(body));
            }
            return new KsqlResponse(response.body());
        });
    }

    /** The "message" of the server's error entity, else the whole answer. */
    private String message(String body) {
        try {
            // asText(body) falls back to the whole body when there is no message field; a body
            // that is not JSON lands in the catch.
            return objectMapper.readTree(body).path("message").asText(body);
        } catch (IOException e) {
            return body;
        }
    }

    public CompletableFuture<Void> terminatePushQuery(ClusterContext clusterContext, String ksqlDbName, String queryId) {
        return client(clusterContext, ksqlDbName).terminatePushQuery(queryId);
    }

    public CompletableFuture<List<TopicInfo>> listTopics(ClusterContext clusterContext, String ksqlDbName) {
        return client(clusterContext, ksqlDbName).listTopics();
    }

    public CompletableFuture<List<StreamInfo>> listStreams(ClusterContext clusterContext, String ksqlDbName) {
        return client(clusterContext, ksqlDbName).listStreams();
    }

    public CompletableFuture<List<TableInfo>> listTables(ClusterContext clusterContext, String ksqlDbName) {
        return client(clusterContext, ksqlDbName).listTables();
    }

    public CompletableFuture<List<QueryInfo>> listQueries(ClusterContext clusterContext, String ksqlDbName) {
        return client(clusterContext, ksqlDbName).listQueries();
    }

    /** The connectors with their type, class and state, and the sources and topics that describing each gives. */
    public CompletableFuture<List<ConnectorInfo>> listConnectors(ClusterContext clusterContext, String ksqlDbName) {
        Client client = client(clusterContext, ksqlDbName);
        return client.listConnectors().thenCompose(listed -> {
            // Every connector is described concurrently; allOf waits for all, so the join below
            // never blocks, and one failed description fails the whole list. ConnectorType.valueOf
            // needs the client's type name to match a ConnectorType constant.
            List<CompletableFuture<ConnectorInfo>> connectors = listed.stream().map(connector -> client.describeConnector(connector.name())
                  .thenApply(described -> new ConnectorInfo(connector.name(), ConnectorType.valueOf(connector.type().getType().name()),
                        connector.className(), connector.state(), described.sources(), described.topics()))).toList();
            return CompletableFuture.allOf(connectors.toArray(CompletableFuture[]::new))
                  .thenApply(done -> connectors.stream().map(CompletableFuture::join).toList());
        });
    }

    public CompletableFuture<Void> createConnector(ClusterContext clusterContext, String ksqlDbName, String connectorName,
                                                   boolean isSource, Map<String, Object> config, boolean ifNotExists) {
        return client(clusterContext, ksqlDbName).createConnector(connectorName, isSource, config, ifNotExists);
    }

    public CompletableFuture<Void> dropConnector(ClusterContext clusterContext, String ksqlDbName, String connectorName) {
        return client(clusterContext, ksqlDbName).dropConnector(connectorName);
    }

    /**
     * Asks each configured ksqlDB server of the cluster for its version, one after the other (blocking). An unreachable
     * server is logged and left out; only when none answers does its failure go to the caller.
     */
    public List<KsqlClusterInfo> describeClusters(ClusterContext clusterContext) {
        List<KsqlClusterInfo> clusters = new ArrayList<>();
        CompletionException failure = null;
        for (Map.Entry<String, Client> server : clusterContext.getKsqldbClients().entrySet()) {
            try {
                // join blocks until this server answers, and its failure arrives as a
                // CompletionException.
                clusters.add(new KsqlClusterInfo(server.getKey(), server.getValue().serverInfo().join().getServerVersion()));
            } catch (CompletionException e) {
                log.warn("ksqlDB server {} is unreachable: {}", server.getKey(), e.getCause().toString());
                // Only the last failure is kept, to be rethrown if no server answered.
                failure = e;
            }
        }
        // With no servers configured the list is simply empty; once one server answers, the
        // failures are only logged.
        if (clusters.isEmpty() && failure != null) {
            throw failure;
        }
        return clusters;
    }
}
