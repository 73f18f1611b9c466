package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import app.settings.ConfigurationModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.result.Result;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskState;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.Security;
import ct.clusters.ClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ConnectorService against the Kafka Connect worker of stubs/hosts.sh (http://127.0.0.1:18083). */
class ConnectorServiceTest {

    private static final String CONNECT = "local";
    private static ConnectorService service;
    private static ClusterContext context;
    private static ConfigurationModel settings;
    private static Path input;
    private String name;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });  // the service hands view updates to the JavaFX thread
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        new AppDependencyFactory();
        settings = instantiateModelOrService(ConfigurationModel.class);
        context = new ClusterContext();
        context.setConnectClients(Map.of(CONNECT, client("http://127.0.0.1:18083")));
        service = instantiateModelOrService(ConnectorService.class);
        input = Files.createTempFile("connector-test", ".txt");
        Files.writeString(input, "one\ntwo\n");
    }

    private static KafkaConnectClientApi client(String url) {
        Security endpoint = new Security();
        endpoint.setUrl(url);
        return ClientFactory.createConnectClient(settings.getLoggingConfig(), settings.getDisplaySettings(), endpoint);
    }

    @AfterEach
    void deleteConnector() {
        if (name != null) {
            service.deleteConnector(context, connector());
        }
    }

    private Map<String, Object> config(String topic) {
        return Map.of("connector.class", "org.apache.kafka.connect.file.FileStreamSourceConnector",
                "tasks.max", "1", "file", input.toString(), "topic", topic);
    }

    private void create() {
        name = "test-" + UUID.randomUUID();
        assertTrue(service.createOrUpdateConnector(context, CONNECT, name, config("connector-test"), false).isSuccess());
    }

    private StreamDTO connector() {
        return service.getConnector(context, CONNECT, name).getValue();
    }

    private ConnectorState state() {
        return connector().getStatus().getState();
    }

    @Test
    void listsConnectClustersAndConnectorsWithStatus() throws Exception {
        create();
        assertEquals(CONNECT, service.listConnectClusters(context).throwIfFailed().getValue().getFirst().getName());
        var result = service.listConnectors(context).throwIfFailed().getValue();
        assertFalse(result.hasErrors());
        StreamDTO listed = result.getConnectors().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
        assertEquals(CONNECT, listed.getConnect());
        assertEquals(ConnectorType.SOURCE, listed.getType());
        assertEquals("org.apache.kafka.connect.file.FileStreamSourceConnector", listed.getConnectorClass());
        assertEquals(ConnectorState.RUNNING, listed.getStatus().getState());
        assertEquals(1, listed.getTotalTasks());
        assertEquals(1, listed.getRunningTasks());
    }

    @Test
    void unreachableConnectClusterIsListedAsAnError() throws Exception {
        ClusterContext two = new ClusterContext();
        two.setConnectClients(Map.of(CONNECT, context.getConnectClients().get(CONNECT), "down", client("http://127.0.0.1:9")));
        var result = service.listConnectors(two).throwIfFailed().getValue();
        assertEquals(1, result.getErrors().size());
        assertTrue(result.getErrors().getFirst().getMessage().startsWith("Kafka Connect cluster 'down': "));
    }

    @Test
    void updatesConfig() throws Exception {
        create();
        var updated = service.createOrUpdateConnector(context, CONNECT, name, config("connector-test-2"), true);
        assertEquals("connector-test-2", updated.throwIfFailed().getValue().get("topic"));
        assertEquals("connector-test-2", service.getConnectorConfig(context, CONNECT, name).getValue().get("topic"));
    }

    @Test
    void pausesResumesStopsAndRestarts() {
        create();
        assertTrue(service.pauseConnector(context, connector()).isSuccess());
        assertEquals(ConnectorState.PAUSED, state());
        assertTrue(service.resumeConnector(context, connector()).isSuccess());
        assertEquals(ConnectorState.RUNNING, state());
        assertTrue(service.restartConnector(context, connector()).isSuccess());
        assertEquals(ConnectorState.RUNNING, state());
        assertTrue(service.stopConnector(context, connector()).isSuccess());
        assertEquals(ConnectorState.STOPPED, state());
        assertTrue(service.resumeConnector(context, connector()).isSuccess());
        assertEquals(ConnectorState.RUNNING, state());
    }

    @Test
    void restartsTasks() {
        create();
        assertTrue(service.restartConnectorTasks(context, connector(), false).isSuccess());
        assertTrue(service.restartConnectorTasks(context, connector(), true).isSuccess());
        assertTrue(service.restartConnectorTask(context, CONNECT, name, 0).isSuccess());
        var tasks = service.listConnectorTasks(context, CONNECT, name).getValue();
        assertEquals(0, tasks.getFirst().getId().getTask());
        assertEquals(TaskState.RUNNING, tasks.getFirst().getStatus().getState());
    }

    @Test
    void resetsOffsetsOfAStoppedConnectorOnly() {
        create();
        Result<Boolean> running = service.resetConnectorOffsets(context, connector());
        assertTrue(assertThrows(CtFxException.class, running::throwIfFailed).getMessage().contains("STOPPED"));
        service.stopConnector(context, connector());
        assertTrue(service.resetConnectorOffsets(context, connector()).isSuccess());
    }

    @Test
    void deletesConnector() {
        create();
        assertTrue(service.deleteConnector(context, connector()).isSuccess());
        assertFalse(service.getConnector(context, CONNECT, name).isSuccess());
        name = null;
    }

    @Test
    void unknownConnectorGivesKafkaConnectsMessage() {
        Result<StreamDTO> missing = service.getConnector(context, CONNECT, "test-missing");
        assertEquals("IOException: Connector test-missing not found",
                assertThrows(CtFxException.class, missing::throwIfFailed).getMessage());
        Result<Boolean> restarted = service.restartConnectorTask(context, CONNECT, "test-missing", 0);
        assertTrue(assertThrows(CtFxException.class, restarted::throwIfFailed).getMessage().contains("test-missing"));
    }
}
