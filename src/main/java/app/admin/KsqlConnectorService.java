/*
 * Wraps an asynchronous ksqlDB API client in calls that return a Result holding either a value or
 * a KafkaException. The connector, topic, stream, table and query methods block on the client's
 * futures for a timeout read from the configuration. executeKsql parses and starts a statement,
 * then delivers its results later through JavaFX properties rather than through its return value.
 * Cluster descriptions are also pushed into the cluster state manager on the JavaFX thread.
 * Failures from the client are caught and returned inside the Result instead of being thrown.
 */
package app.admin;

import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.query.KsqlResponseParser;
import app.query.QueryOutcome;
import app.query.RowSubscriber;
import app.result.Result;
import app.notify.ClusterTabNotificationEvent;
import app.settings.ConfigurationModel;
import app.settings.LayoutSettings;
import app.sound.SoundPlayer;

import app.ksql.ConnectorInfo;
import app.ksql.KsqlApiClient;
import app.ksql.KsqlResponse.KsqlResponseTable;
import app.ksql.ParsedStatement;
import app.ksql.StatementType;

import io.confluent.ksql.api.client.QueryInfo;
import io.confluent.ksql.api.client.Row;
import io.confluent.ksql.api.client.StreamInfo;
import io.confluent.ksql.api.client.TableInfo;
import io.confluent.ksql.api.client.TopicInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlConnectorService {

    private final SoundPlayer clusterService;
    private final KsqlApiClient ksqlApi;
    /**
     * Receives the cluster list from getClusterInfo, and is updated only through
     * Platform.runLater.
     */
    private final ClusterStateManager connectorView;
    private final ConfigurationModel appConfig;
    /**
     * The factory adds the source to parse-error locations, so a failed readTree of a statement
     * response reports where in the body it broke; objectMapper is built on it and used only by
     * executeKsql.
     */
    private final JsonFactory jsonFactory = JsonFactory
          .builder()
          .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
          .build();
    private final ObjectMapper objectMapper = new ObjectMapper(jsonFactory);

    public KsqlConnectorService(final SoundPlayer clusterService, final KsqlApiClient ksqlApi, final ClusterStateManager connectorView, final ConfigurationModel appConfig) {
        this.clusterService = clusterService;
        this.ksqlApi = ksqlApi;
        this.connectorView = connectorView;
        this.appConfig = appConfig;
    }

    /**
     * Blocks until the client's create call finishes or the configured timeout passes, and returns
     * TRUE on success; any failure, including a timeout, becomes the cause of a KafkaException in
     * the Result.
     */
    public Result<Boolean> createConnector(final ClusterContext clusterContext, final String connectorName, final String sql,
                                           final boolean ifNotExists, final Map<String, Object> sessionVariables, final boolean execute) {

        // Stays null only when the call completed normally, which is what selects the success
        // branch below.
        Throwable cause = null;
        try {
            ksqlApi.createConnector(clusterContext, connectorName, sql, ifNotExists, sessionVariables, execute)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            // Unwrap java.util.concurrent.ExecutionException; other failures (e.g. timeouts) are kept as they are
            cause = ex.getCause() != null ? ex.getCause() : ex;
        }

        if (cause == null) {
            return new Result<>(Boolean.TRUE);
        }

        return new Result<>(new KafkaException("Could not create ksqlDB connector", cause));
    }

    /**
     * Uses the same blocking and unwrapping pattern as createConnector, applied to dropping a
     * connector by name within a session.
     */
    public Result<Boolean> deleteConnector(final ClusterContext clusterContext, final String connectorName, final String sessionName) {

        Throwable cause = null;
        try {
            ksqlApi.dropConnector(clusterContext, connectorName, sessionName)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            // Unwrap java.util.concurrent.ExecutionException; other failures (e.g. timeouts) are kept as they are
            cause = ex.getCause() != null ? ex.getCause() : ex;
        }

        if (cause == null) {
            return new Result<>(Boolean.TRUE);
        }

        return new Result<>(new KafkaException("Could not delete ksqlDB connector", cause));
    }

    /**
     * Unlike create and delete, the caught exception is wrapped as it is, so a client failure
     * arrives as an ExecutionException whose own cause holds the client error, and a timeout
     * arrives as a TimeoutException.
     */
    public Result<List<ConnectorInfo>> getConnectors(final ClusterContext clusterContext, final String sessionName) {

        try {
            final List<ConnectorInfo> connectors = ksqlApi.listConnectors(clusterContext, sessionName)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
            return new Result<>(connectors);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB connectors", ex));
        }
    }

    /**
     * describeClusters is called synchronously, with no timeout from this class, and the same list
     * is both returned and handed to the view.
     */
    public Result<java.util.List<KsqlClusterInfo>> getClusterInfo(final ClusterContext clusterContext) {
        try {
            final java.util.List<KsqlClusterInfo> queries = ksqlApi.describeClusters(clusterContext);

            // The view is updated on the JavaFX thread, so this method may return before
            // setKsqlDbs has run.
            Platform.runLater(() -> connectorView.setKsqlDbs(clusterContext, queries));

            return new Result<>(queries);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB cluster(s) information", ex));
        }
    }

    /**
     * Starts the termination without waiting: TRUE means only that the request was issued without
     * a synchronous exception, and the later success or failure is reported only in the log.
     */
    public Result<Boolean> terminatePushQuery(final ClusterContext clusterContext, final String queryHost, final String id) {
        try {
            ksqlApi.terminatePushQuery(clusterContext, queryHost, id).thenAccept(result -> {
                log.info("Terminated push query {}", id);
            }).exceptionally(error -> {
                log.error("Error terminating push query", error);
                return null;
            });
            return new Result<>(Boolean.TRUE);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not terminate push query", ex));
        }
    }

    /**
     * getTopics, getStreams, getTables and getPersistentQueries follow the getConnectors pattern:
     * wait for the listing with the configured timeout and wrap any exception unchanged.
     */
    public Result<List<TopicInfo>> getTopics(final ClusterContext clusterContext, final String label) {
        try {
            final List<TopicInfo> topics = ksqlApi
                  .listTopics(clusterContext, label)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
            return new Result<>(topics);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB topics", ex));
        }
    }

    public Result<List<StreamInfo>> getStreams(final ClusterContext clusterContext, final String label) {
        try {
            final List<StreamInfo> streams = ksqlApi
                  .listStreams(clusterContext, label)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
            return new Result<>(streams);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB streams", ex));
        }
    }

    public Result<List<TableInfo>> getTables(final ClusterContext clusterContext, final String label) {
        try {
            final List<TableInfo> tables = ksqlApi
                  .listTables(clusterContext, label)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
            return new Result<>(tables);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB tables", ex));
        }
    }

    public Result<List<QueryInfo>> getPersistentQueries(final ClusterContext clusterContext, final String label) {
        try {
            final List<QueryInfo> tables = ksqlApi
                  .listQueries(clusterContext, label)
                  .get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
            return new Result<>(tables);
        } catch (Exception ex) {
            return new Result<>(new KafkaException("Could not get ksqlDB persistent queries", ex));
        }
    }

    /**
     * Recomputed on every call as page size plus maximum history from the display settings; with a
     * page size of 200 and a history of 800, the waits above last up to 1000 ms.
     */
    private int getTimeoutMillis() {
        final LayoutSettings displaySettings = appConfig.getDisplaySettings();
        return displaySettings.getPageSize() + displaySettings.getMaxHistory();
    }

    /**
     * Returns as soon as the statement is started. The Result holds the client's future, not the
     * future of the handlers attached here, so its completion does not mean rowSubscriber or
     * outcomeObjectProperty has been set yet. QUERY_STREAM and QUERY results go to rowSubscriber;
     * every other statement type reports through outcomeObjectProperty.
     */
    public Result<CompletableFuture<?>> executeKsql(final ClusterContext clusterContext, final SoundPlayer player,
                                                    final String sourceId,
                                                    final String sql, final Map<String, Object> sessionVariables,
                                                    final ObjectProperty<RowSubscriber> rowSubscriber, final BooleanProperty active,
                                                    final ObjectProperty<QueryOutcome> outcomeObjectProperty) {
        final CompletableFuture<?> future;

        try {
            // parsedSql, not the caller's sql, is what gets logged and sent; isLimitAdded reports
            // that the parser appended a row limit.
            final ParsedStatement parse = ksqlApi.parse(sql);
            final String parsedSql = parse.sql();
            log.info("About to execute KSQL: {}", parsedSql);

            // The warning is posted before the query starts, whatever its later outcome.
            if (parse.isLimitAdded()) {
                EventBusUtils.post(ClusterTabNotificationEvent.builder()
                      .graphic(ClusterTabNotificationEvent.warningGraphic)
                      .text("A \"LIMIT 10000\" clause was used on your query to prevent excessive data retrieval.")
                      .duration(Duration.seconds(10.0))
                      .build()
                );
            }

            if (StatementType.QUERY_STREAM.equals(parse.type())) {
                // Stream query: rows are pushed to a subscriber; the returned future is the query future itself
                final var streamFuture = ksqlApi.streamQuery(clusterContext, sourceId, parsedSql, sessionVariables);
                streamFuture
                      .thenAccept(streamedQueryResult -> {
                          // The subscriber is created only once the stream is open, so it gets the
                          // server's query ID; it is set on the property before subscribing, so
                          // the property holds it before any row can reach it.
                          final RowSubscriber subscriber = new RowSubscriber(sourceId, parsedSql,
                                streamedQueryResult.queryID(), 10000, active, player);
                          rowSubscriber.set(subscriber);
                          streamedQueryResult.subscribe(subscriber);
                      }).exceptionally(error -> {
                          log.warn("Error executing QUERY_STREAM", error);
                          final RowSubscriber subscriber = new RowSubscriber(sourceId, parsedSql);
                          subscriber.onError(error);
                          rowSubscriber.set(subscriber);
                          return null;
                      });
                future = streamFuture;
            } else if (StatementType.QUERY.equals(parse.type())) {
                // Table query: all rows arrive in one batch
                final var batchFuture = ksqlApi.executeQuery(clusterContext, sourceId, parsedSql, sessionVariables);
                batchFuture
                      .thenAccept(rows -> {
                          // Rows are added and onComplete is called before the subscriber is set,
                          // so the property only receives a fully filled subscriber; an empty row
                          // list yields a completed subscriber with no rows.
                          final RowSubscriber subscriber = new RowSubscriber(sourceId, parsedSql);
                          for (final Row row : rows) {
                              subscriber.addRow(row);
                          }
                          subscriber.onComplete();
                          rowSubscriber.set(subscriber);
                      }).exceptionally(error -> {
                          log.warn("Error executing QUERY", error);
                          final RowSubscriber subscriber = new RowSubscriber(sourceId, parsedSql);
                          subscriber.onError(error);
                          rowSubscriber.set(subscriber);
                          return null;
                      });
                future = batchFuture;
            } else {
                // Other statements (commands rather than queries)
                final var statementFuture = ksqlApi.executeStatement(clusterContext, sourceId, parsedSql, sessionVariables);
                statementFuture
                      .thenAccept(ksqlResponse -> {
                          final String body = new String(ksqlResponse.body());
                          // The outcome keeps the caller's original sql, not parsedSql, together
                          // with the raw body, so the body stays available even if JSON parsing
                          // fails below.
                          final QueryOutcome outcome = new QueryOutcome(sql, body);

                          try {
                              JsonNode jsonNode = objectMapper.readTree(body);

                              // An array body is reduced to its first element; an empty array is
                              // kept as the node itself and passed to parseTables unchanged.
                              if (jsonNode.isArray()) {
                                  if (!jsonNode.isEmpty()) {
                                      jsonNode = jsonNode.get(0); // uses only the first result
                                  } else {
                                      log.warn("Got an empty array result");
                                  }
                              }

                              final List<KsqlResponseTable> tables = KsqlResponseParser.parseTables(jsonNode);

                              // A count other than one is only logged: with several tables the
                              // first is used, and with none the outcome is still published
                              // without a table.
                              if (tables.size() != 1) {
                                  log.warn("Number of KSQL response tables is incorrect: {}", tables.size());
                              }
                              if (!tables.isEmpty()) {
                                  final KsqlResponseTable firstTable = tables.getFirst();
                                  outcome.setTable(firstTable);
                              }

                              outcomeObjectProperty.set(outcome);
                          } catch (Exception ex) {
                              // Parse failures are attached to the outcome, which still carries
                              // the raw body, and published the same way as a success.
                              outcome.setError(ex);
                              outcomeObjectProperty.set(outcome);
                          }
                      }).exceptionally(error -> {
                          log.warn("Error executing QUERY", error);
                          // When the request itself fails there is no body, so the outcome is
                          // published with a null body and the error.
                          final QueryOutcome outcome = new QueryOutcome(sql, null);
                          outcome.setError(error);
                          outcomeObjectProperty.set(outcome);
                          return null;
                      });
                future = statementFuture;
            }

            return new Result<>(future);
        } catch (Exception ex) {
            // Reached only for synchronous failures, such as in parse or while starting the
            // request; asynchronous failures are handled by the handlers attached above.
            return new Result<>(new KafkaException("Could not successfully execute KSQL", ex));
        }
    }
}
