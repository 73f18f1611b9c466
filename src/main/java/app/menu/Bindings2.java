/*
 * Builds JavaFX boolean and string bindings that enable or label actions from the cluster's
 * current selections. Selection checks reuse the holders' present properties directly. State
 * checks wrap a holder or the task list in a computed binding that re-evaluates whenever that
 * observable fires. Every call makes a new binding on the holders the state manager returns for
 * the given cluster.
 */
package app.menu;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.pt.model.CleanupPolicy;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskState;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;

/**
 * Enable bindings of the actions on a cluster's selected topic, consumer group, connector and
 * schema, read from the state manager's selection holders.
 */
public final class Bindings2 {

    private Bindings2() {
    }

    public static BooleanBinding hasSelectedTopic(ClusterStateManager sm, ClusterContext cluster) {
        return sm.getSelectedTopic(cluster).presentProperty();
    }

    /** True unless the selected topic's cleanup.policy is compact only. */
    public static BooleanBinding isNotCompactOnly(ClusterStateManager sm, ClusterContext cluster) {
        var topic = sm.getSelectedTopic(cluster);
        // With no topic selected the result is true; otherwise only a COMPACT policy gives false,
        // and any other policy value gives true.
        return Bindings.createBooleanBinding(() -> topic.get().map(t -> t.getCleanupPolicy() != CleanupPolicy.COMPACT).orElse(true), topic);
    }

    /** The reason while the selected topic is compact only, otherwise "". */
    public static StringBinding reasonWhen(ClusterStateManager sm, ClusterContext cluster, String reason) {
        // Each call builds its own isNotCompactOnly binding, so it watches the selected topic
        // afresh.
        return Bindings.when(isNotCompactOnly(sm, cluster)).then("").otherwise(reason);
    }

    /** True while a consumer group is selected; the offset actions (true) and group deletion (false) need only that. */
    public static BooleanBinding selectionBinding(ClusterStateManager sm, ClusterContext cluster, boolean offsets) {
        return sm.getConsumerGroupHolder(cluster).presentProperty();
    }

    public static BooleanBinding connectorSelected(ClusterStateManager sm, ClusterContext cluster) {
        return sm.connectorItemHolder(cluster).presentProperty();
    }

    public static BooleanBinding canPauseOrRestart(ClusterStateManager sm, ClusterContext cluster) {
        return connectorIn(sm, cluster, Set.of(ConnectorState.RUNNING, ConnectorState.TASK_FAILED));
    }

    /** Paused connectors can be resumed; stopped ones too when {@code stopped} is true. */
    public static BooleanBinding canStart(ClusterStateManager sm, ClusterContext cluster, boolean stopped) {
        // Example: a STOPPED connector enables this only when stopped is true, while a PAUSED one
        // enables it either way.
        return stopped ? connectorIn(sm, cluster, Set.of(ConnectorState.PAUSED, ConnectorState.STOPPED))
                : connectorIn(sm, cluster, Set.of(ConnectorState.PAUSED));
    }

    public static BooleanBinding canStop(ClusterStateManager sm, ClusterContext cluster) {
        // Lists the states in which stopping is offered; STOPPED is absent, and canStart with
        // stopped true covers that state.
        return connectorIn(sm, cluster, Set.of(ConnectorState.RUNNING, ConnectorState.PAUSED,
                ConnectorState.FAILED, ConnectorState.TASK_FAILED, ConnectorState.UNASSIGNED));
    }

    /** Kafka Connect resets the offsets of stopped connectors only. */
    public static BooleanBinding canResetOffsets(ClusterStateManager sm, ClusterContext cluster) {
        return connectorIn(sm, cluster, Set.of(ConnectorState.STOPPED));
    }

    public static BooleanBinding hasTasks(ClusterStateManager sm, ClusterContext cluster) {
        // True while the connector task list holds at least one task.
        return sm.connectorTasksProperty(cluster).emptyProperty().not();
    }

    public static BooleanBinding hasFailedTasks(ClusterStateManager sm, ClusterContext cluster) {
        var tasks = sm.connectorTasksProperty(cluster);
        // Tasks without a status are skipped. The binding re-evaluates when the task list changes,
        // not when a task's status changes in place.
        return Bindings.createBooleanBinding(() -> tasks.stream()
                .anyMatch(t -> t.getStatus() != null && t.getStatus().getState() == TaskState.FAILED), tasks);
    }

    public static BooleanBinding schemaSelectedBinding(ClusterStateManager sm, ClusterContext cluster) {
        return sm.getSchemaHolder(cluster).presentProperty();
    }

    private static BooleanBinding connectorIn(ClusterStateManager sm, ClusterContext cluster, Set<ConnectorState> states) {
        var connector = sm.connectorItemHolder(cluster);
        // An empty selection and a connector without a status both give false; otherwise the
        // status's state must be in states. The binding re-evaluates only when the holder fires,
        // so a status change inside the same selected object is seen only if the holder reports
        // it.
        return Bindings.createBooleanBinding(() -> connector.get()
                .map(StreamDTO::getStatus)
                .map(s -> states.contains(s.getState()))
                .orElse(false), connector);
    }
}
