// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.ksql.api.client.exception.KsqlClientException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.reactivestreams.Subscriber;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * One ksqlDB server: statements go to POST /ksql, queries to POST /query-stream (a header line, then one
 * JSON array per row), POST /close-query ends a push query, GET /info describes the server.
 */
public final class Client {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DELIMITED = "application/vnd.ksqlapi.delimited.v1";

    private final HttpClient http;
    private final ClientOptions options;
    private final URI base;

    private Client(ClientOptions options) {
        this.options = options;
        this.base = URI.create((options.useTls ? "https://" : "http://") + options.host + ":" + options.port);
        HttpClient.Builder http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
        if (options.useTls) {
            http.sslContext(sslContext(options));
        }
        this.http = http.build();
    }

    /** TLS from the options' trust and key stores (JKS files; the JVM's trusted certificates where no trust store is set). */
    private static SSLContext sslContext(ClientOptions options) {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(options.trustStore == null ? null : load(options.trustStore, options.trustStorePassword));
            X509TrustManager trusted = (X509TrustManager) trust.getTrustManagers()[0];
            KeyManager[] keys = null;
            if (options.keyStore != null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(load(options.keyStore, options.keyStorePassword),
                        options.keyPassword == null ? new char[0] : options.keyPassword.toCharArray());
                keys = factory.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys, new TrustManager[]{options.verifyHost ? trusted : withoutHostCheck(trusted)}, null);
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new KsqlClientException("Cannot read the key or trust store: " + e.getMessage());
        }
    }

    private static KeyStore load(String path, String password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }

    /** Checks the server's certificate chain but not that it names the host. */
    private static X509ExtendedTrustManager withoutHostCheck(X509TrustManager trusted) {
        return new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trusted.checkClientTrusted(chain, authType);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                trusted.checkClientTrusted(chain, authType);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                trusted.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trusted.checkServerTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                trusted.checkServerTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                trusted.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return trusted.getAcceptedIssuers();
            }
        };
    }

    public static Client create(ClientOptions options) {
        return new Client(options);
    }

    private <T> CompletableFuture<HttpResponse<T>> send(String path, Object body, String contentType, BodyHandler<T> handler) {
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path)).header("Accept", contentType);
        if (body == null) {
            request.GET();
        } else {
            try {
                request.header("Content-Type", contentType)
                      .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            } catch (JsonProcessingException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        if (options.basicAuthUsername != null) {
            String credentials = options.basicAuthUsername + ":" + options.basicAuthPassword;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        options.requestHeaders.forEach(request::header);
        return http.sendAsync(request.build(), handler);
    }

    /** The server's error text: the "message" of its JSON error entity, else the raw body. */
    private static KsqlClientException error(int status, byte[] body) {
        String message = new String(body, StandardCharsets.UTF_8);
        try {
            message = JSON.readTree(body).path("message").asText(message);
        } catch (IOException ignored) {
            // not JSON: keep the raw body
        }
        return new KsqlClientException("Received " + status + " response from server: " + message);
    }

    private static JsonNode read(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a statement through POST /ksql; the server's answer as JSON (an array of entities). */
    private CompletableFuture<JsonNode> ksql(String sql) {
        return send("/ksql", Map.of("ksql", sql, "streamsProperties", Map.of()), "application/vnd.ksql.v1+json", BodyHandlers.ofByteArray())
              .thenApply(response -> {
                  if (response.statusCode() / 100 != 2) {
                      throw error(response.statusCode(), response.body());
                  }
                  return read(new String(response.body(), StandardCharsets.UTF_8));
              });
    }

    private <T> CompletableFuture<List<T>> list(String statement, String field, Function<JsonNode, T> mapper) {
        return ksql(statement).thenApply(body -> {
            List<T> result = new ArrayList<>();
            body.path(0).path(field).forEach(node -> result.add(mapper.apply(node)));
            return result;
        });
    }

    public CompletableFuture<List<StreamInfo>> listStreams() {
        return list("LIST STREAMS;", "streams", n -> new StreamInfo(n.path("name").asText(), n.path("topic").asText(),
              n.path("keyFormat").asText(), n.path("valueFormat").asText(), n.path("isWindowed").asBoolean()));
    }

    public CompletableFuture<List<TableInfo>> listTables() {
        return list("LIST TABLES;", "tables", n -> new TableInfo(n.path("name").asText(), n.path("topic").asText(),
              n.path("keyFormat").asText(), n.path("valueFormat").asText(), n.path("isWindowed").asBoolean()));
    }

    public CompletableFuture<List<TopicInfo>> listTopics() {
        return list("LIST TOPICS;", "topics", n -> {
            List<Integer> replicas = new ArrayList<>();
            n.path("replicaInfo").forEach(r -> replicas.add(r.asInt()));
            return new TopicInfo(n.path("name").asText(), replicas.size(), replicas);
        });
    }

    public CompletableFuture<List<QueryInfo>> listQueries() {
        return list("LIST QUERIES;", "queries", n -> new QueryInfo(QueryInfo.QueryType.valueOf(n.path("queryType").asText()),
              n.path("id").asText(), n.path("queryString").asText(),
              Optional.ofNullable(n.path("sinks").path(0).textValue()), Optional.ofNullable(n.path("sinkKafkaTopics").path(0).textValue())));
    }

    /** Reads the row lines that follow a query's header line. */
    private static Function<String, Row> rowReader(JsonNode header) {
        List<String> names = new ArrayList<>();
        header.path("columnNames").forEach(n -> names.add(n.asText()));
        List<ColumnType> types = new ArrayList<>();
        header.path("columnTypes").forEach(t -> types.add(new ColumnType(t.asText())));
        return line -> new Row(names, types, read(line));
    }

    /** A pull query: all rows at once. */
    public BatchedQueryResult executeQuery(String sql, Map<String, Object> properties) {
        BatchedQueryResult result = new BatchedQueryResult() { };
        send("/query-stream", Map.of("sql", sql, "properties", properties), DELIMITED, BodyHandlers.ofString())
              .thenApply(response -> {
                  if (response.statusCode() != 200) {
                      throw error(response.statusCode(), response.body().getBytes(StandardCharsets.UTF_8));
                  }
                  List<String> lines = response.body().lines().filter(l -> !l.isBlank()).toList();
                  Function<String, Row> rowReader = rowReader(read(lines.getFirst()));
                  return lines.stream().skip(1).filter(l -> l.startsWith("[")).map(rowReader).toList();
              })
              .whenComplete((rows, error) -> {
                  if (error == null) {
                      result.complete(rows);
                  } else {
                      result.completeExceptionally(error);
                  }
              });
        return result;
    }

    /** A push query: completes once the server has sent the header; rows then stream to the subscriber. */
    public CompletableFuture<StreamedQueryResult> streamQuery(String sql, Map<String, Object> properties) {
        return send("/query-stream", Map.of("sql", sql, "properties", properties), DELIMITED, BodyHandlers.ofInputStream())
              .thenApply(response -> {
                  try {
                      if (response.statusCode() != 200) {
                          throw error(response.statusCode(), response.body().readAllBytes());
                      }
                      BufferedReader in = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8));
                      JsonNode header = read(in.readLine());
                      // On cancel the response stream is closed (not the reader, whose lock a blocked readLine holds);
                      // the read it breaks then just ends the rows.
                      AtomicBoolean closed = new AtomicBoolean();
                      Flux<Row> rows = Flux.<String>generate(sink -> {
                                try {
                                    String line = in.readLine();
                                    if (line == null) {
                                        sink.complete();
                                    } else {
                                        sink.next(line);
                                    }
                                } catch (IOException e) {
                                    if (closed.get()) {
                                        sink.complete();
                                    } else {
                                        sink.error(e);
                                    }
                                }
                            })
                            .doFinally(signal -> {
                                closed.set(true);
                                try {
                                    response.body().close();
                                } catch (IOException ignored) {
                                    // the connection is gone already
                                }
                            })
                            .filter(l -> l.startsWith("["))
                            .map(rowReader(header))
                            .subscribeOn(Schedulers.boundedElastic());
                      return new StreamedQueryResult() {
                          @Override
                          public String queryID() {
                              return header.path("queryId").asText();
                          }

                          @Override
                          public void subscribe(Subscriber<? super Row> subscriber) {
                              rows.subscribe(subscriber);
                          }
                      };
                  } catch (IOException e) {
                      throw new UncheckedIOException(e);
                  }
              });
    }

    public CompletableFuture<Void> terminatePushQuery(String queryId) {
        return send("/close-query", Map.of("queryId", queryId), "application/vnd.ksql.v1+json", BodyHandlers.ofByteArray())
              .thenAccept(response -> {
                  if (response.statusCode() / 100 != 2) {
                      throw error(response.statusCode(), response.body());
                  }
              });
    }

    public CompletableFuture<ServerInfo> serverInfo() {
        return send("/info", null, "application/vnd.ksql.v1+json", BodyHandlers.ofByteArray()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                throw error(response.statusCode(), response.body());
            }
            JsonNode info = read(new String(response.body(), StandardCharsets.UTF_8)).path("KsqlServerInfo");
            return new ServerInfo(info.path("version").asText(), info.path("kafkaClusterId").asText(), info.path("ksqlServiceId").asText());
        });
    }

    /** A connector as SHOW CONNECTORS lists it (no sources or topics) or DESCRIBE CONNECTOR describes it. */
    private record Connector(String name, ConnectorType type, String className, String state, List<String> sources,
                             List<String> topics) implements ConnectorDescription {
    }

    private static ConnectorType connectorType(String type) {
        ConnectorType.Type known = Arrays.stream(ConnectorType.Type.values()).filter(t -> t.name().equalsIgnoreCase(type))
              .findFirst().orElse(ConnectorType.Type.UNKNOWN);
        return () -> known;
    }

    private static String quote(String text, char quote) {
        return quote + text.replace(String.valueOf(quote), String.valueOf(quote) + quote) + quote;
    }

    public CompletableFuture<Void> createConnector(String connectorName, boolean isSource, Map<String, Object> properties,
                                                   boolean ifNotExists) {
        String with = properties.entrySet().stream()
              .map(e -> quote(e.getKey(), '\'') + "=" + quote(String.valueOf(e.getValue()), '\''))
              .collect(Collectors.joining(", "));
        return ksql("CREATE " + (isSource ? "SOURCE" : "SINK") + " CONNECTOR " + (ifNotExists ? "IF NOT EXISTS " : "")
              + quote(connectorName, '`') + " WITH (" + with + ");").thenApply(answer -> null);
    }

    public CompletableFuture<Void> dropConnector(String connectorName) {
        return ksql("DROP CONNECTOR " + quote(connectorName, '`') + ";").thenApply(answer -> null);
    }

    public CompletableFuture<List<ConnectorInfo>> listConnectors() {
        return list("SHOW CONNECTORS;", "connectors", n -> new Connector(n.path("name").asText(), connectorType(n.path("type").asText()),
              n.path("className").asText(), n.path("state").asText(), List.of(), List.of()));
    }

    public CompletableFuture<ConnectorDescription> describeConnector(String connectorName) {
        return ksql("DESCRIBE CONNECTOR " + quote(connectorName, '`') + ";").thenApply(body -> {
            JsonNode description = body.path(0);
            List<String> sources = new ArrayList<>();
            description.path("sources").forEach(source -> sources.add(source.path("name").asText()));
            List<String> topics = new ArrayList<>();
            description.path("topics").forEach(topic -> topics.add(topic.asText()));
            JsonNode status = description.path("status");
            return new Connector(connectorName, connectorType(status.path("type").asText()), description.path("connectorClass").asText(),
                  status.path("connector").path("state").asText(), sources, topics);
        });
    }
}
