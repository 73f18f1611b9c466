/*
 * Builds the program's own services through AppDependencyFactory and the injector. It then gives
 * one cluster two Connect clients, a live worker and an address with nothing listening, and lists
 * the connectors. The listing as a whole must succeed, and the unreachable worker shows up as a
 * single entry in the result's errors. The clients come from ClientFactory with the
 * configuration's logging and display settings, as the program makes them.
 */
package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.gui.GuiTestSupport;
import app.settings.ConfigurationModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.Security;
import ct.clusters.ClientFactory;

import java.util.Map;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConnectorService against the Kafka Connect worker of stubs/hosts.sh (http://127.0.0.1:18083): only a
 * cluster with a Connect worker that cannot be reached, which ConnectViewTest (one live worker) does not reach.
 */
class ConnectorServiceTest {

    private static ConnectorService service;
    private static ConfigurationModel settings;

    @BeforeAll
    static void setUp() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so several test classes can share one JVM.
            Platform.startup(() -> { });  // the service hands view updates to the JavaFX thread
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        new AppDependencyFactory();
        settings = instantiateModelOrService(ConfigurationModel.class);
        service = instantiateModelOrService(ConnectorService.class);
    }

    /**
     * Wraps the address in a Security endpoint so ClientFactory can build a Connect client for it.
     */
    private static KafkaConnectClientApi client(String url) {
        Security endpoint = new Security();
        endpoint.setUrl(url);
        return ClientFactory.createConnectClient(settings.getLoggingConfig(), settings.getDisplaySettings(), endpoint);
    }

    @Test
    void unreachableConnectClusterIsListedAsAnError() throws Exception {
        ClusterContext two = new ClusterContext();
        // The map keys are the names the service reports; "down" is the one that cannot be
        // reached.
        two.setConnectClients(Map.of("local", client(GuiTestSupport.CONNECT), "down", client("http://127.0.0.1:9")));
        // throwIfFailed passes, so one failing worker does not fail the whole listing; its failure
        // goes into getErrors instead.
        var result = service.listConnectors(two).throwIfFailed().getValue();
        assertEquals(1, result.getErrors().size());
        // The error names the worker by its map key, "down", followed by the cause.
        assertTrue(result.getErrors().getFirst().getMessage().startsWith("Kafka Connect cluster 'down': "));
    }
}
