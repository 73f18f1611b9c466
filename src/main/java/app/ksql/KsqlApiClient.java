package app.ksql;

import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.ksql.api.client.Client;
import io.confluent.ksql.api.client.QueryInfo;
import io.confluent.ksql.api.client.Row;
import io.confluent.ksql.api.client.StreamInfo;
import io.confluent.ksql.api.client.StreamedQueryResult;
import io.confluent.ksql.api.client.TableInfo;
import io.confluent.ksql.api.client.TopicInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs KSQL on the ksqlDB server that a cluster names ksqlDbName, through the client kept in
 * ClusterContext.getKsqldbClients().
 */
public class KsqlApiClient {
    /** Pull queries without their own LIMIT get this one. */
    private static final int PULL_QUERY_LIMIT = 10000;
    private static final Pattern COMMENTS = Pattern.compile("--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern EMIT_CHANGES = Pattern.compile("\\bEMIT\\s+CHANGES\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT = Pattern.compile("\\bLIMIT\\s+\\d+\\s*$", Pattern.CASE_INSENSITIVE);
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static Client client(ClusterContext clusterContext, String ksqlDbName) {
        return clusterContext.getKsqldbClients().get(ksqlDbName);
    }

    /** SELECT … EMIT CHANGES is a push query, another SELECT a pull query (limited to 10000 rows), anything else a statement. */
    public ParsedStatement parse(String sql) {
        String text = COMMENTS.matcher(sql).replaceAll(" ").strip();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).strip();
        }
        if (!text.toUpperCase(Locale.ROOT).startsWith("SELECT")) {
            return new ParsedStatement(text, StatementType.STATEMENT, false);
        }
        if (EMIT_CHANGES.matcher(text).find()) {
            return new ParsedStatement(text, StatementType.QUERY_STREAM, false);
        }
        if (LIMIT.matcher(text).find()) {
            return new ParsedStatement(text, StatementType.QUERY, false);
        }
        return new ParsedStatement(text + " LIMIT " + PULL_QUERY_LIMIT, StatementType.QUERY, true);
    }

    public CompletableFuture<StreamedQueryResult> streamQuery(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        return client(clusterContext, ksqlDbName).streamQuery(sql, properties);
    }

    public CompletableFuture<List<Row>> executeQuery(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        return client(clusterContext, ksqlDbName).executeQuery(sql, properties);
    }

    public CompletableFuture<KsqlResponse> executeStatement(ClusterContext clusterContext, String ksqlDbName, String sql, Map<String, Object> properties) {
        return client(clusterContext, ksqlDbName).ksqlRequest(sql + ";", properties).thenApply(KsqlResponse::new);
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

    private JsonNode firstEntity(byte[] body) {
        try {
            return objectMapper.readTree(body).path(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(node -> texts.add(field == null ? node.asText() : node.path(field).asText()));
        return texts;
    }

    /** SHOW CONNECTORS gives name, type, class and state; DESCRIBE CONNECTOR of each adds its sources and topics. */
    public CompletableFuture<List<ConnectorInfo>> listConnectors(ClusterContext clusterContext, String ksqlDbName) {
        Client client = client(clusterContext, ksqlDbName);
        return client.ksqlRequest("SHOW CONNECTORS;", Map.of()).thenCompose(body -> {
            List<CompletableFuture<ConnectorInfo>> connectors = new ArrayList<>();
            firstEntity(body).path("connectors").forEach(connector -> connectors.add(
                  client.ksqlRequest("DESCRIBE CONNECTOR `" + connector.path("name").asText() + "`;", Map.of()).thenApply(description -> {
                      JsonNode described = firstEntity(description);
                      return new ConnectorInfo(connector.path("name").asText(),
                            ConnectorType.valueOf(connector.path("type").asText().toUpperCase(Locale.ROOT)),
                            connector.path("className").asText(), connector.path("state").asText(),
                            texts(described.path("sources"), "name"), texts(described.path("topics"), null));
                  })));
            return CompletableFuture.allOf(connectors.toArray(CompletableFuture[]::new))
                  .thenApply(done -> connectors.stream().map(CompletableFuture::join).toList());
        });
    }

    public CompletableFuture<KsqlResponse> createConnector(ClusterContext clusterContext, String ksqlDbName, String connectorName,
                                                           boolean isSource, Map<String, Object> config, boolean ifNotExists) {
        String with = config.entrySet().stream()
              .map(e -> quote(e.getKey()) + "=" + quote(String.valueOf(e.getValue())))
              .collect(Collectors.joining(", "));
        String sql = "CREATE " + (isSource ? "SOURCE" : "SINK") + " CONNECTOR " + (ifNotExists ? "IF NOT EXISTS " : "")
              + "`" + connectorName + "` WITH (" + with + ")";
        return executeStatement(clusterContext, ksqlDbName, sql, Map.of());
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    public CompletableFuture<KsqlResponse> dropConnector(ClusterContext clusterContext, String ksqlDbName, String connectorName) {
        return executeStatement(clusterContext, ksqlDbName, "DROP CONNECTOR `" + connectorName + "`", Map.of());
    }

    /** Asks each configured ksqlDB server of the cluster for its version, one after the other (blocking). */
    public List<KsqlClusterInfo> describeClusters(ClusterContext clusterContext) {
        List<KsqlClusterInfo> clusters = new ArrayList<>();
        clusterContext.getKsqldbClients().forEach((name, client) ->
              clusters.add(new KsqlClusterInfo(name, client.serverInfo().join().getServerVersion())));
        return clusters;
    }
}
