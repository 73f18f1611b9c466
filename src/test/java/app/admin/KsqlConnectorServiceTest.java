package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import app.settings.ConfigurationModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ksql.ConnectorInfo;
import app.query.QueryOutcome;
import app.query.RowSubscriber;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import com.brabevex.kafkio.model.cluster.Security;

import ct.clusters.ClientFactory;

import io.confluent.ksql.api.client.QueryInfo;
import io.confluent.ksql.api.client.Row;

import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KsqlConnectorService against the ksqlDB stand-in (stubs/servers/KsqlServer.java on 127.0.0.1:18088, started
 * here when the hosts script has not), the real broker and the real Connect worker.
 */
class KsqlConnectorServiceTest {
    private static final String KSQL = "local";
    private static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1_000_000);
    private static Process server;
    private static KsqlConnectorService service;
    private static ClusterContext cluster;

    @BeforeAll
    static void start() throws Exception {
        if (!listening()) {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/servers/KsqlServer.java",
                  "18088", "127.0.0.1:19092", "http://127.0.0.1:18083")
                  .redirectErrorStream(true).redirectOutput(Path.of("target", "ksql-server.log").toFile()).start();
            await(() -> listening() ? true : null);
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test
        }
        new AppDependencyFactory();
        ConfigurationModel settings = instantiateModelOrService(ConfigurationModel.class);
        service = instantiateModelOrService(KsqlConnectorService.class);
        cluster = new ClusterContext();
        Security endpoint = new Security();
        endpoint.setName(KSQL);
        endpoint.setUrl("http://127.0.0.1:18088");
        cluster.getClusterProperties().getKsqlDb().setUse(true);
        cluster.getClusterProperties().getKsqlDb().getSecurities().add(endpoint);
        cluster.setKsqldbClients(Map.of(KSQL, ClientFactory.createKsqlClient(settings.getCacheConfig(), settings.getLoggingConfig(),
              settings.getDisplaySettings(), endpoint)));
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.destroy();
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 18088)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** What the editor's Execute button does: executeKsql, then the outcome or row subscriber it publishes. */
    private static Object execute(String ksql) throws Exception {
        var outcome = new SimpleObjectProperty<QueryOutcome>();
        var rows = new SimpleObjectProperty<RowSubscriber>();
        service.executeKsql(cluster, null, KSQL, ksql, Map.of(), rows, new SimpleBooleanProperty(false), outcome).throwIfFailed();
        return await(() -> outcome.get() != null ? outcome.get() : rows.get());
    }

    private static QueryOutcome statement(String ksql) throws Exception {
        QueryOutcome outcome = (QueryOutcome) execute(ksql);
        assertFalse(outcome.hasError(), () -> String.valueOf(outcome.getError()));
        return outcome;
    }

    @Test
    void listsServers() {
        var servers = service.getClusterInfo(cluster).getValue();
        assertEquals(1, servers.size());
        assertEquals(KSQL, servers.getFirst().getName());
        assertEquals("stand-in", servers.getFirst().getVersion());
    }

    @Test
    void runsStatementsPullAndPushQueries() throws Exception {
        String stream = "ORDERS" + SUFFIX;
        QueryOutcome created = statement("CREATE STREAM " + stream + " (ID INT KEY, NAME STRING) WITH (KAFKA_TOPIC='orders" + SUFFIX + "', PARTITIONS=1);");
        assertEquals("currentStatus", created.getTable().getName());
        statement("INSERT INTO " + stream + " (ID, NAME) VALUES (1, 'one'); INSERT INTO " + stream + " VALUES (2, 'two');");

        RowSubscriber pull = (RowSubscriber) execute("SELECT NAME FROM " + stream + " WHERE ID = 2;");
        List<Row> pulled = List.copyOf(pull.getRows());
        assertEquals(1, pulled.size());
        assertEquals("two", pulled.getFirst().getString("NAME"));

        RowSubscriber push = (RowSubscriber) execute("SELECT ID, NAME FROM " + stream + " EMIT CHANGES;");
        String queryId = push.getSourceName();
        assertTrue(service.getPersistentQueries(cluster, KSQL).getValue().stream()
              .anyMatch(q -> q.getId().equals(queryId) && q.getQueryType() == QueryInfo.QueryType.PUSH));
        statement("INSERT INTO " + stream + " VALUES (3, 'pushed');");
        Row pushed = await(() -> push.getRows().peek());
        assertEquals(3, pushed.getInteger("ID"));
        assertEquals("pushed", pushed.getString("NAME"));

        push.cancel();
        assertTrue(service.terminatePushQuery(cluster, KSQL, queryId).isSuccess());
        await(() -> service.getPersistentQueries(cluster, KSQL).getValue().stream().noneMatch(q -> q.getId().equals(queryId)) ? true : null);
    }

    @Test
    void badStatementGivesTheServersError() throws Exception {
        QueryOutcome outcome = (QueryOutcome) execute("SHOW EVERYTHING;");
        assertTrue(outcome.hasError());
        assertTrue(outcome.getError().getMessage().contains("Syntax error or unsupported statement: SHOW EVERYTHING"), outcome.getError().getMessage());
    }

    @Test
    void listsStreamsTablesAndTopics() throws Exception {
        String table = "USERS" + SUFFIX;
        statement("CREATE TABLE " + table + " (ID BIGINT PRIMARY KEY, NAME STRING) WITH (KAFKA_TOPIC='users" + SUFFIX + "', PARTITIONS=2);");
        assertTrue(service.getTables(cluster, KSQL).getValue().stream().anyMatch(t -> t.getName().equals(table) && !t.isWindowed()));
        assertTrue(service.getStreams(cluster, KSQL).getValue().stream().noneMatch(s -> s.getName().equals(table)));
        assertTrue(service.getTopics(cluster, KSQL).getValue().stream()
              .anyMatch(t -> t.getName().equals("users" + SUFFIX) && t.getPartitions() == 2));
    }

    @Test
    void createsListsAndDropsConnector() throws Exception {
        String name = "ksql-sink-" + SUFFIX;
        assertTrue(service.createConnector(cluster, KSQL, name, false, Map.of("connector.class",
              "org.apache.kafka.connect.file.FileStreamSinkConnector", "topics", "sink" + SUFFIX, "file", "/tmp/" + name + ".txt"), false).isSuccess());
        ConnectorInfo connector = service.getConnectors(cluster, KSQL).getValue().stream()
              .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
        assertEquals(ConnectorType.SINK, connector.getType());
        assertEquals("org.apache.kafka.connect.file.FileStreamSinkConnector", connector.getClassName());

        assertTrue(service.deleteConnector(cluster, KSQL, name).isSuccess());
        assertTrue(service.getConnectors(cluster, KSQL).getValue().stream().noneMatch(c -> c.getName().equals(name)));
        CtFxException unknown = assertThrows(CtFxException.class, () -> service.deleteConnector(cluster, KSQL, name).throwIfFailed());
        assertTrue(unknown.getMessage().contains("Connector " + name + " not found"), unknown.getMessage());
    }
}
