/*
 * Reads and drives the connectors of every Kafka Connect cluster a ClusterContext holds, each
 * through the KafkaConnectClientApi kept under that cluster's name, and turns the JSON answers
 * into StreamDTO, TaskDTO and config maps. Listing walks all clusters and collects their errors
 * instead of failing. Calls on a single connector look up one client with api and let its
 * IOException through. toStream is the shared mapper: it reads a connector's info and optional
 * status, counts its tasks by state and folds failed tasks into the reported connector state.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorAction;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.NewConnectorDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskState;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskStatusDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kafka Connect calls of a Kafka cluster. Each call goes to the Connect cluster named connect, through
 * the client ClusterContext keeps for it, and turns the answer into the connector model.
 */
public class KafkaConnectClient {

    /**
     * One shared Jackson mapper, used to convert config nodes to maps and to make the empty task
     * array when there is no status.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A name the context does not hold gives null, so the caller's next call on it fails with a
     * NullPointerException.
     */
    private static KafkaConnectClientApi api(ClusterContext context, String connect) {
        return context.getConnectClients().get(connect);
    }

    public List<ConnectDTO> listConnects(ClusterContext context) {
        return context.getConnectClients().keySet().stream().map(ConnectDTO::new).toList();
    }

    /** A Connect cluster that cannot be read adds an error instead of its connectors. */
    public ConnectorsResult listConnectors(ClusterContext context) {
        List<StreamDTO> connectors = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        context.getConnectClients().forEach((connect, api) -> {
            try {
                // Each cluster's connectors go into their own list and are added only when all of
                // them, topics included, were read. A failure part-way therefore leaves none of
                // that cluster's connectors in the result.
                List<StreamDTO> found = new ArrayList<>();
                // Each listed element carries an "info" and a "status" object. One more topics
                // request is made per connector, so a cluster with 20 connectors costs 21
                // requests.
                for (JsonNode connector : api.listConnectors()) {
                    JsonNode info = connector.path("info");
                    found.add(toStream(connect, info, connector.path("status"), topics(api, info.path("name").asText())));
                }
                connectors.addAll(found);
            } catch (Exception e) {
                // The cluster name goes in front of the cause's message, and the remaining
                // clusters are still read.
                errors.add(new KafkaException("Kafka Connect cluster '" + connect + "': " + e.getMessage(), e));
            }
        });
        return new ConnectorsResult(connectors, errors);
    }

    public StreamDTO getConnector(ClusterContext context, String connect, String name) throws IOException {
        KafkaConnectClientApi api = api(context, connect);
        // Three requests, for info, status and topics, which toStream merges.
        return toStream(connect, api.getConnector(name), api.getConnectorStatus(name), topics(api, name));
    }

    public Map<String, Object> getConnectorConfig(ClusterContext context, String connect, String name) throws IOException {
        return toMap(api(context, connect).getConnectorConfig(name));
    }

    /** The tasks with their status; a task Kafka Connect reports no status for yet has none. */
    public List<TaskDTO> listTasks(ClusterContext context, String connect, String name) throws IOException {
        KafkaConnectClientApi api = api(context, connect);
        JsonNode tasks = api.getConnectorTasks(name);
        // Statuses are keyed by integer task id so that the task list, whose ids sit under
        // id.task, can be matched to them. An unknown state name makes valueOf throw
        // IllegalArgumentException, and an absent worker_id or trace becomes null.
        Map<Integer, TaskStatusDTO> statuses = new HashMap<>();
        api.getConnectorStatus(name).path("tasks").forEach(task -> statuses.put(task.path("id").asInt(),
                new TaskStatusDTO(TaskState.valueOf(task.path("state").asText()),
                        task.path("worker_id").asText(null), task.path("trace").asText(null))));
        List<TaskDTO> result = new ArrayList<>();
        tasks.forEach(task -> {
            int id = task.path("id").path("task").asInt();
            result.add(new TaskDTO(new TaskDTO.TaskIdDTO(task.path("id").path("connector").asText(), id), statuses.get(id)));
        });
        return result;
    }

    public void performAction(ClusterContext context, String connect, String name, ConnectorAction action) throws IOException {
        KafkaConnectClientApi api = api(context, connect);
        // RESTART sends both restart flags false, RESTART_ALL_TASKS sends only the first one true,
        // and RESTART_FAILED_TASKS sends both true.
        switch (action) {
            case PAUSE -> api.pauseConnector(name);
            case RESUME -> api.resumeConnector(name);
            case STOP -> api.stopConnector(name);
            case RESTART -> api.restartConnector(name, false, false);
            case RESTART_ALL_TASKS -> api.restartConnector(name, true, false);
            case RESTART_FAILED_TASKS -> api.restartConnector(name, true, true);
        }
    }

    public void restartTask(ClusterContext context, String connect, String name, Integer taskId) throws IOException {
        api(context, connect).restartTask(name, taskId);
    }

    public void deleteConnector(ClusterContext context, String connect, String name) throws IOException {
        api(context, connect).deleteConnector(name);
    }

    public void resetConnectorOffsets(ClusterContext context, String connect, String name) throws IOException {
        api(context, connect).resetConnectorOffsets(name);
    }

    /** The created connector, without status yet. */
    public StreamDTO createConnector(ClusterContext context, String connect, NewConnectorDTO connector) throws IOException {
        // A null status makes toStream report no state and zero task counts.
        return toStream(connect, api(context, connect).createConnector(connector), null, List.of());
    }

    /** The updated connector, without status. */
    public StreamDTO updateConnector(ClusterContext context, String connect, String name, Map<String, Object> config)
            throws IOException {
        return toStream(connect, api(context, connect).updateConnectorConfig(name, config), null, List.of());
    }

    private static List<String> topics(KafkaConnectClientApi api, String name) throws IOException {
        List<String> topics = new ArrayList<>();
        // The answer is an object keyed by connector name that holds a "topics" array. When either
        // is absent, path yields a missing node and the list stays empty.
        api.getConnectorTopics(name).path(name).path("topics").forEach(topic -> topics.add(topic.asText()));
        return topics;
    }

    private static Map<String, Object> toMap(JsonNode node) {
        // The anonymous TypeReference takes its target type from the return type, so the node
        // becomes a Map<String, Object> of plain values.
        return MAPPER.convertValue(node, new TypeReference<>() { });
    }

    /** info: {name, config, type}; status: {connector: {state}, tasks: [{state}]} or null. */
    private static StreamDTO toStream(String connect, JsonNode info, JsonNode status, List<String> topics) {
        Map<String, Object> config = toMap(info.path("config"));
        JsonNode tasks = status != null ? status.path("tasks") : MAPPER.createArrayNode();
        // There is one counter per TaskState, indexed by ordinal. A state name TaskState does not
        // know makes valueOf throw IllegalArgumentException.
        int[] counts = new int[TaskState.values().length];
        tasks.forEach(task -> counts[TaskState.valueOf(task.path("state").asText()).ordinal()]++);
        int failed = counts[TaskState.FAILED.ordinal()];
        StreamDTO.ConnectorStatusDTO state = null;
        if (status != null) {
            ConnectorState connectorState = ConnectorState.valueOf(status.path("connector").path("state").asText());
            // A RUNNING connector with any failed task is reported as TASK_FAILED. For example,
            // tasks [RUNNING, FAILED] give running 1, failed 1, total 2 and state TASK_FAILED,
            // while a PAUSED connector with a failed task stays PAUSED.
            state = new StreamDTO.ConnectorStatusDTO(connectorState == ConnectorState.RUNNING && failed > 0
                    ? ConnectorState.TASK_FAILED : connectorState);
        }
        String type = info.path("type").asText();
        // Only "source" and "sink" map to a ConnectorType; any other type gives null.
        return new StreamDTO(connect, info.path("name").asText(),
                "source".equals(type) ? ConnectorType.SOURCE : "sink".equals(type) ? ConnectorType.SINK : null,
                (String) config.get("connector.class"), topics, state, config,
                counts[TaskState.RUNNING.ordinal()], counts[TaskState.PAUSED.ordinal()], failed, tasks.size());
    }
}
