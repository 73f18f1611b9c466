/*
 * Builds KsqlConnectorService and a ksqlDB client the way the program does, registered under
 * "local". It then deletes a connector name no server can know. The failed Result, raised through
 * throwIfFailed, must carry the server's "not found" text.
 */
package app.admin;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;
import com.brabevex.kafkio.gui.AppDependencyFactory;
import com.brabevex.kafkio.gui.GuiTestSupport;
import app.settings.ConfigurationModel;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import com.brabevex.kafkio.model.cluster.Security;

import ct.clusters.ClientFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * KsqlConnectorService against the ksqlDB stand-in of stubs/hosts.sh (127.0.0.1:18088) and the real
 * Connect worker: only deleting a connector the server does not know, an error path KsqlDbViewTest
 * (which creates, lists and deletes a connector) does not reach.
 */
class KsqlConnectorServiceTest {

    @Test
    void deletingAnUnknownConnectorGivesTheServersMessage() {
        // Setup happens inside the test; unlike the other test classes here it does not start the
        // JavaFX toolkit.
        new AppDependencyFactory();
        ConfigurationModel settings = instantiateModelOrService(ConfigurationModel.class);
        KsqlConnectorService service = instantiateModelOrService(KsqlConnectorService.class);
        ClusterContext cluster = new ClusterContext();
        Security endpoint = new Security();
        // The name "local" matches the map key and the endpoint name passed to deleteConnector
        // below.
        endpoint.setName("local");
        endpoint.setUrl(GuiTestSupport.KSQLDB);
        cluster.setKsqldbClients(Map.of("local", ClientFactory.createKsqlClient(settings.getCacheConfig(), settings.getLoggingConfig(),
              settings.getDisplaySettings(), endpoint)));

        // The time in the name makes a clash with an existing connector unlikely.
        String name = "ksql-missing-" + System.currentTimeMillis();
        // throwIfFailed turns the failed Result into a CtFxException.
        CtFxException unknown = assertThrows(CtFxException.class, () -> service.deleteConnector(cluster, "local", name).throwIfFailed());
        // The message is passed as the assertion message, so a failure prints what the server
        // said.
        assertTrue(unknown.getMessage().contains("Connector " + name + " not found"), unknown.getMessage());
    }
}
