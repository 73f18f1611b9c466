package app.admin;

import com.brabevex.common.util.ThreadUtils;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorAction;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.NewConnectorDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.ConnectorsResult;
import app.registry.KafkaConnectClient;
import app.result.Result;
import app.settings.ConfigurationModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Kafka Connect manager that manages clusters, connectors and tasks.
 */
@Slf4j
public class ConnectorService {

  private final ClusterStateManager view;

  private final ConfigurationModel connectClient;

  private final KafkaConnectClient connectorClient;

  /**
   * Argument order differs from field order: the Kafka Connect client comes first, the
   * ConfigurationModel last.
   */
  public ConnectorService(KafkaConnectClient connectorClient,
                          ClusterStateManager view,
                          ConfigurationModel connectClient) {
    this.view = view;
    this.connectClient = connectClient;
    this.connectorClient = connectorClient;
  }

  /**
   * List all Kafka Connect clusters for particular Kafka cluster.
   *
   * @param context Cluster context.
   * @return Information about all Kafka Connect Clusters.
   */
  public Result<List<ConnectDTO>> listConnectClusters(ClusterContext context) {
    try {
      final var clusters = connectorClient.listConnects(context);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.setConnectors(context, clusters));

      return new Result<>(clusters);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get Kafka Connect cluster information", e));
    }
  }

  /**
   * List Kafka connectors from Kafka Connect cluster.
   *
   * @param context Cluster context.
   * @return List of all connectors.
   */
  public Result<ConnectorsResult> listConnectors(ClusterContext context) {
    try {
      final var result = connectorClient.listConnectors(context);
      final var connectors = result.getConnectors();

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> {
        view.setConnectorItems(context, connectors);
        connectors.forEach(connector -> {
          view.setConnectorConfig(context, connector.getConnect(), connector.getName(), connector.getConfig());
        });
      });

      return new Result<>(result);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get connectors information", e));
    }
  }

  /**
   * Reset connector offsets.
   *
   * @param context Cluster context.
   * @param connector Connector to reset.
   * @return Success/error.
   */
  public Result<Boolean> resetConnectorOffsets(ClusterContext context, StreamDTO connector) {
    try {
      connectorClient.resetConnectorOffsets(context, connector.getConnect(), connector.getName());
      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not reset connector offsets", e));
    }
  }

  /**
   * Restart connector tasks.
   *
   * @param context Cluster context.
   * @param connector Connector to restart.
   * @param onlyFailedTasks Whether only failed tasks should be restarted.
   * @return Success/error.
   */
  public Result<Boolean> restartConnectorTasks(ClusterContext context, StreamDTO connector, boolean onlyFailedTasks) {
    try {
      // Unlike pause, stop, resume and restart, no state polling follows, so this returns as soon
      // as the action call returns.
      connectorClient.performAction(context, connector.getConnect(), connector.getName(), onlyFailedTasks
          ? ConnectorAction.RESTART_FAILED_TASKS
          : ConnectorAction.RESTART_ALL_TASKS);
      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not restart connector tasks", e));
    }
  }

  /**
   * Pause Kafka Connector.
   *
   * @param context Cluster context.
   * @param connector Connector.
   * @return Success/error.
   */
  public Result<Boolean> pauseConnector(ClusterContext context, StreamDTO connector) {
    try {
      connectorClient.performAction(context, connector.getConnect(), connector.getName(), ConnectorAction.PAUSE);

      // Blocks for 1 to 4.5 seconds while polling. Success is returned even if the connector never
      // reaches PAUSED, because awaitConnectorState only logs a mismatch.
      awaitConnectorState(context, connector.getConnect(), connector.getName(), ConnectorAction.PAUSE);

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not pause connector", e));
    }
  }

  /**
   * Polls the connector up to three times, after 1000, 1500 and 2000 ms (4.5 s worst case), for
   * the state the action should lead to. A mismatch is only logged, never thrown; only an
   * InterruptedException from sleeping propagates.
   */
  private void awaitConnectorState(ClusterContext context,
                                   String connectName,
                                   String connectorName,
                                   ConnectorAction action) throws InterruptedException {

    // Actions other than the four below leave desiredState null. Any reported state then counts as
    // not reached, so the full wait runs.
    ConnectorState desiredState = null;
    if (ConnectorAction.PAUSE.equals(action)) {
      desiredState = ConnectorState.PAUSED;
    } else if (ConnectorAction.RESUME.equals(action)) {
      desiredState = ConnectorState.RUNNING;
    } else if (ConnectorAction.STOP.equals(action)) {
      desiredState = ConnectorState.STOPPED;
    } else if (ConnectorAction.RESTART.equals(action)) {
      // RESTART expects RUNNING, just as RESUME does.
      desiredState = ConnectorState.RUNNING;
    }

    // Check after some time if connector was moved to desired state (PAUSED, RUNNING, STOPPED)
    ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
    // Each getConnector call also queues a view refresh of the connector item and config.
    if (isNotInState(getConnector(context, connectName, connectorName), desiredState)) {
      // It's taking too long, wait some more
      log.info("Connector {} not in expected state {}, waiting a bit...", connectorName, desiredState);
      ThreadUtils.sleep(1500L, TimeUnit.MILLISECONDS);

      Result<StreamDTO> connectorQuickUpdate;
      // The assignment keeps the latest fetch for the final check below, whether or not the last
      // try runs.
      if (isNotInState(connectorQuickUpdate = getConnector(context, connectName, connectorName), desiredState)) {

        // Still not updated, wait a bit more
        log.info("Connector {} still not in expected state {}, waiting a bit longer...", connectorName, desiredState);
        ThreadUtils.sleep(2000L, TimeUnit.MILLISECONDS);

        // Last try
        connectorQuickUpdate = getConnector(context, connectName, connectorName);
      }

      // Log in warning if state is still not changed
      if (isNotInState(connectorQuickUpdate, desiredState)) {
        log.warn("Connector {} still not in expected state {} after waiting, continuing anyway...", connectorName,
            desiredState);
      }
    }
  }

  /**
   * Returns false when the fetch failed or no status was reported. An unreadable connector
   * therefore ends the wait as if the state had been reached.
   */
  private static boolean isNotInState(Result<StreamDTO> connector, ConnectorState targetState) {
    return connector.getValue() != null
        && connector.getValue().getStatus() != null
        && connector.getValue().getStatus().getState() != targetState;
  }

  /**
   * Stop Kafka Connector.
   *
   * @param context Cluster context.
   * @param connector Connector.
   * @return Success/error.
   */
  public Result<Boolean> stopConnector(ClusterContext context, StreamDTO connector) {
    try {
      connectorClient.performAction(context, connector.getConnect(), connector.getName(), ConnectorAction.STOP);

      awaitConnectorState(context, connector.getConnect(), connector.getName(), ConnectorAction.STOP);

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not stop connector", e));
    }
  }

  /**
   * Resume Kafka Connector.
   *
   * @param context Cluster context.
   * @param connector Connector.
   * @return Success/error.
   */
  public Result<Boolean> resumeConnector(ClusterContext context, StreamDTO connector) {
    try {
      connectorClient.performAction(context, connector.getConnect(), connector.getName(), ConnectorAction.RESUME);

      awaitConnectorState(context, connector.getConnect(), connector.getName(), ConnectorAction.RESUME);

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not resume connector", e));
    }
  }

  /**
   * Restart Kafka Connector.
   *
   * @param context Cluster context.
   * @param connector Connector.
   * @return Success/error.
   */
  public Result<Boolean> restartConnector(ClusterContext context, StreamDTO connector) {
    try {
      connectorClient.performAction(context, connector.getConnect(), connector.getName(), ConnectorAction.RESTART);

      awaitConnectorState(context, connector.getConnect(), connector.getName(), ConnectorAction.RESTART);

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not restart connector", e));
    }
  }

  /**
   * Delete Kafka Connector.
   *
   * @param context Cluster context.
   * @param connector Connector.
   * @return Success/error.
   */
  public Result<Boolean> deleteConnector(ClusterContext context, StreamDTO connector) {
    try {
      // The view item is removed only after the delete call returns without throwing.
      connectorClient.deleteConnector(context, connector.getConnect(), connector.getName());

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.removeConnectorItem(context, connector));

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not delete connector", e));
    }
  }

  /**
   * Restart task for a specific connector on Kafka Connect cluster.
   *
   * @param context Cluster context.
   * @param connectName Kafka Connect cluster name.
   * @param connectorName Kafka connector name.
   * @param taskId Task identifier.
   * @return Success/error.
   */
  public Result<Boolean> restartConnectorTask(ClusterContext context,
                                              String connectName,
                                              String connectorName,
                                              Integer taskId) {
    try {
      connectorClient.restartTask(context, connectName, connectorName, taskId);

      // Refresh the tasks; view updates are queued on the JavaFX application thread
      final var refresh = listConnectorTasks(context, connectName, connectorName);
      if (refresh.getError() != null) {
        log.warn("Could not refresh connector tasks after restarting task", refresh.getError());
      }

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not restart connector task", e));
    }
  }

  /**
   * Get single connector.
   *
   * @param context Cluster context.
   * @param connectName Kafka Connect cluster name.
   * @param connectorName Connector name.
   * @return Connector description.
   */
  public Result<StreamDTO> getConnector(ClusterContext context, String connectName, String connectorName) {
    try {
      final var connector = connectorClient.getConnector(context, connectName, connectorName);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> {
        view.addConnectorItem(context, connector);
        view.setConnectorConfig(context, connectName, connectorName, connector.getConfig());
      });

      return new Result<>(connector);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get connector", e));
    }
  }

  /**
   * List tasks for the connector in Kafka Connect cluster.
   *
   * @param context Cluster context.
   * @param connectName Kafka Connect cluster.
   * @param connectorName Connector name.
   * @return Information about all tasks for the connector.
   */
  public Result<List<TaskDTO>> listConnectorTasks(ClusterContext context,
                                                  String connectName,
                                                  String connectorName) {
    try {
      // Called only to refresh the connector item and config in the view; its Result, including
      // any error, is ignored.
      getConnector(context, connectName, connectorName);

      final var tasks = connectorClient.listTasks(context, connectName, connectorName);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.setConnectorTasks(context, connectName, connectorName, tasks));

      return new Result<>(tasks);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get connector tasks", e));
    }
  }

  /**
   * Get connector config, used for editing.
   *
   * @param context Cluster context.
   * @param connectName Kafka Connect cluster name.
   * @param connectorName Connector name.
   * @return Connector config.
   */
  public Result<Map<String, Object>> getConnectorConfig(ClusterContext context,
                                                        String connectName,
                                                        String connectorName) {
    try {
      final var config = connectorClient.getConnectorConfig(context, connectName, connectorName);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.setConnectorConfig(context, connectName, connectorName, config));

      return new Result<>(config);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get connector config", e));
    }
  }

  /**
   * Updates the connector when editing, otherwise creates it. It then waits 3 s and re-reads the
   * connector up to twice, 2 s apart, to refresh the view. A failed re-read is only logged; the
   * config from the update or create is returned.
   */
  public Result<Map<String, Object>> createOrUpdateConnector(ClusterContext context,
                                                             String connectName,
                                                             String connectorName,
                                                             Map<String, Object> config,
                                                             boolean editing) {
    try {
      // Used only on the create path; updates send the bare config.
      final var newConnector = NewConnectorDTO.builder()
          .name(connectorName)
          .config(config)
          .build();

      final Map<String, Object> result;
      if (editing) {
        result = connectorClient.updateConnector(context, connectName, connectorName, config).getConfig();
      } else {
        final var createResponse = connectorClient.createConnector(context, connectName, newConnector);
        // Reads the config back using the connect and connector names from the create response,
        // not the arguments.
        result = connectorClient.getConnectorConfig(context, createResponse.getConnect(), createResponse.getName());
      }

      // Give some time for updating the connector
      ThreadUtils.sleep(3000L, TimeUnit.MILLISECONDS);

      // Check that connector is updated and working
      Result<StreamDTO> endResult;
      // getConnector never throws; failures come back inside the Result, so the error field is
      // checked instead.
      if ((endResult = getConnector(context, connectName, connectorName)).getError() != null) {
        // Error when getting connector, log it in WARN and try again
        log.warn("Error refreshing connector after updating, will try again...", endResult.getError());
        ThreadUtils.sleep(2000L, TimeUnit.MILLISECONDS);

        // Try another time
        if ((endResult = getConnector(context, connectName, connectorName)).getError() != null) {
          // Still got error, continue anyway
          log.warn("Still got error, continuing anyway", endResult.getError());
        }
      }

      Platform.runLater(() -> view.setConnectorConfig(context, connectName, connectorName, result));

      return new Result<>(result);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not create/update connector", e));
    }
  }

}
