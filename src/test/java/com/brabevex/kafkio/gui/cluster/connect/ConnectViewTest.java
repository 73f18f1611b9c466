/*
 * Drives the Kafka Connect view of a local cluster against a real Connect worker, checking each
 * result both in the UI and through the worker's REST API. A one-time setup opens the view, which
 * all tests share. Helpers put connectors on the worker through REST and wait until their first
 * task reaches a wanted state. Each test then refreshes and selects a row, presses toolbar,
 * row-menu or task buttons, answers the confirmation dialog, and polls until the worker and table
 * agree. Widgets are read and changed through onFx, and each asynchronous change is awaited rather
 * than assumed.
 */
package com.brabevex.kafkio.gui.cluster.connect;

import static com.brabevex.kafkio.gui.GuiTestSupport.CONNECT;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.close;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.contextMenu;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.http;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.Card;

import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.connect.table.ConnectorsTable;
import com.brabevex.kafkio.gui.cluster.connect.tabs.config.ConnectorConfigTabView;
import com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table.ConnectorTaskRow;
import com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table.ConnectorTasksTableView;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kafka Connect node of a cluster on the local Connect worker (FileStream connectors): list with
 * status, tasks and cards, filter, the create/update dialog, the toolbar, row menu and task actions.
 * Connectors a job does not create itself are put on the worker through its REST API.
 */
class ConnectViewTest {

    /**
     * Per-run prefix: "g16-" plus the first 8 hex digits of a random UUID. Connector names and the
     * temp directory both carry it, so cleanup removes only this run's connectors and leaves those
     * of other runs on the worker alone.
     */
    static final String RUN = "g16-" + UUID.randomUUID().toString().substring(0, 8);
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Holds the input files the source connectors read, and the parent directories that failing
     * sinks need and lack until a test creates them.
     */
    static Path dir;
    /**
     * One view serves every test, so a filter or selection left by one test would be seen by the
     * next. The filter test clears its filter for that reason.
     */
    static ConnectView view;

    @BeforeAll
    static void openConnectView() throws Exception {
        dir = Files.createTempDirectory(RUN);
        // The cluster added and connected here is the one whose Kafka Connect node is opened,
        // returned as the ConnectView.
        view = openNode(connect(addLocalCluster("g16-connect")), ClusterGroupHierarchyType.KAFKA_CONNECT, ConnectView.class);
    }

    @AfterAll
    static void deleteConnectors() throws Exception {
        // GET /connectors answers with a JSON array of names; iterating it yields each name. Only
        // deletesConnector removes its own connector, so every other connector made by this run is
        // deleted here.
        for (JsonNode name : rest("GET", "/connectors", null)) {
            if (name.asText().startsWith(RUN)) {
                rest("DELETE", "/connectors/" + name.asText(), null);
            }
        }
    }

    /**
     * A missing body is sent as null. An empty or blank answer becomes a JSON null node rather
     * than a parse error, so callers can chain path() on it and iteration yields nothing.
     */
    static JsonNode rest(String method, String path, Object body) throws Exception {
        String answer = http(method, CONNECT + path, body == null ? null : JSON.writeValueAsString(body)).body();
        return answer == null || answer.isBlank() ? JSON.nullNode() : JSON.readTree(answer);
    }

    static JsonNode status(String name) throws Exception {
        return rest("GET", "/connectors/" + name + "/status", null);
    }

    /**
     * path() on a missing field yields an empty text, so this returns "" while the connector or
     * its status is not yet known. An await on a state therefore just keeps polling instead of
     * failing.
     */
    static String state(String name) throws Exception {
        return status(name).path("connector").path("state").asText();
    }

    /**
     * Reads only task 0; every connector here is created with tasks.max 1.
     */
    static String taskState(String name) throws Exception {
        return status(name).path("tasks").path(0).path("state").asText();
    }

    /** A FileStreamSource connector on the worker, reading a file of two lines, once its task runs. */
    static String source(String suffix) throws Exception {
        // The file is named after the suffix inside the run directory, and the topic equals the
        // connector name, so each test's connector is independent.
        String name = RUN + "-" + suffix;
        Path file = Files.writeString(dir.resolve(suffix + ".txt"), "one\ntwo\n");
        // PUT on /config creates the connector or replaces its config. Calling source twice with
        // the same suffix would rewrite both file and connector.
        rest("PUT", "/connectors/" + name + "/config", Map.of("connector.class",
                "org.apache.kafka.connect.file.FileStreamSourceConnector", "tasks.max", "1", "file", file.toString(),
                "topic", name));
        // Waiting for the task lets callers select the connector and find its task row right away.
        await(() -> "RUNNING".equals(taskState(name)));
        return name;
    }

    /** A FileStreamSink connector whose task fails: the directory of its file is missing until made. */
    static String failingSink(String suffix) throws Exception {
        String name = RUN + "-" + suffix;
        // The output path is dir/suffix/out.txt, and that directory is never created here. The
        // task fails, the connector itself stays up, and the table lists it as TASK_FAILED. The
        // restart tests create dir/suffix first so the restarted task can run.
        rest("PUT", "/connectors/" + name + "/config", Map.of("connector.class",
                "org.apache.kafka.connect.file.FileStreamSinkConnector", "tasks.max", "1",
                "file", dir.resolve(suffix).resolve("out.txt").toString(), "topics", name));
        await(() -> "FAILED".equals(taskState(name)));
        return name;
    }

    static ConnectorsTable table() throws Exception {
        // Looked up anew on every call rather than cached.
        return onFx(() -> find(view, ConnectorsTable.class));
    }

    /** The table row of the connector once its state is as given. */
    static StreamDTO row(String name, String state) throws Exception {
        ConnectorsTable table = table();
        // The lookup yields null until a row with both this name and this state name is listed,
        // and the found row is what await returns.
        return await(() -> onFx(() -> table.getItems().stream()
                .filter(c -> c.getName().equals(name) && c.getStatus().getState().name().equals(state)).findFirst().orElse(null)));
    }

    /** Refreshes the list and selects the connector once listed in the state; waits for its task (a stopped one has none), as a user would. */
    static void select(String name, String state) throws Exception {
        // Refreshing first makes connectors created through REST after the last load appear in the
        // table.
        press(view, "Refresh All Connectors");
        StreamDTO connector = row(name, state);
        ConnectorsTable table = table();
        onFx(() -> {
            // Selection drives the detail tabs: tasks and config follow the selected connector.
            table.getSelectionModel().select(connector);
            return null;
        });
        // && binds tighter than ||, so a STOPPED connector passes at once because it has no task.
        // Otherwise this waits until the task table shows exactly one row that belongs to this
        // connector, not one still left from the previous selection.
        await(() -> "STOPPED".equals(state) || taskRows().size() == 1 && taskRows().getFirst().getConnector().getName().equals(name));
    }

    static List<ConnectorTaskRow> taskRows() throws Exception {
        ConnectorTasksTableView tasks = onFx(() -> find(view, ConnectorTasksTableView.class));
        // The task view wraps a TableView found by its style class; its untyped items are cast to
        // ConnectorTaskRow.
        return onFx(() -> ((TableView<?>) tasks.lookup(".table-view")).getItems().stream().map(ConnectorTaskRow.class::cast).toList());
    }

    static JSONCodeArea codeArea(Parent root) throws Exception {
        // Awaited because the editor may be added to the pane only after the dialog or tab
        // appears.
        return await(() -> onFx(() -> find(root, JSONCodeArea.class)));
    }

    static void edit(JSONCodeArea area, String from, String to) throws Exception {
        // Waiting for the old text ensures the template or loaded config has arrived. Otherwise a
        // later load would overwrite the edit. Every occurrence of from is replaced in one
        // replaceText, and the rest of the JSON is kept.
        await(() -> onFx(() -> area.getText().contains(from)));
        onFx(() -> {
            area.replaceText(area.getText().replace(from, to));
            return null;
        });
    }

    /** Opens the create dialog from the toolbar, names the connector on the "connect" worker and inserts the FileStreamSource template. */
    static Parent createDialog(String name) throws Exception {
        press(view, "Create Connector");
        Parent pane = dialog("Create Connector");
        InfoComboBox<String> connect = lookup(pane, "#connectCluster");
        // The worker list fills asynchronously, so "connect" must be present before it can be
        // selected.
        await(() -> onFx(() -> connect.getField().getItems().contains("connect")));
        InfoTextField connectorName = lookup(pane, "#connectorName");
        // Takes the first MenuButton in the pane as the template menu.
        MenuButton templates = onFx(() -> find(pane, MenuButton.class));
        onFx(() -> {
            connect.getField().getSelectionModel().select("connect");
            connectorName.getField().setText(name);
            // orElseThrow fails the test when no FileStreamSource template is offered. fire() runs
            // the item's action as a click would.
            templates.getItems().stream().filter(i -> "FileStreamSource".equals(i.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        return pane;
    }

    static String text(Node root, String id) throws Exception {
        // InfoLabel is looked up by id and read through onFx.
        InfoLabel label = lookup(root, "#" + id);
        return onFx(label::getText);
    }

    @Test
    void listsConnectorsWithStatusTaskCountsAndCards() throws Exception {
        // Two connectors are made so the table holds one healthy and one task-failed row at the
        // same time.
        String running = source("list");
        String failing = failingSink("listfail");
        select(running, "RUNNING");
        StreamDTO ok = row(running, "RUNNING");
        StreamDTO bad = row(failing, "TASK_FAILED");
        // Fields are type, running, paused, failed and total tasks. The source has its single task
        // running, so the expected text is "SOURCE 1 0 0 1".
        assertEquals("SOURCE 1 0 0 1", ok.getType() + " " + ok.getRunningTasks() + " " + ok.getPausedTasks() + " "
                + ok.getFailedTasks() + " " + ok.getTotalTasks());
        // The sink's only task failed: 0 running, 1 failed, 1 total. Paused is not compared here.
        assertEquals("SINK 0 1 1", bad.getType() + " " + bad.getRunningTasks() + " " + bad.getFailedTasks() + " " + bad.getTotalTasks());
        // Summed over every listed row, because connectors from other tests on the same worker may
        // also be listed. The card must match the table, not just this test's connector.
        int failedTasks = onFx(() -> table().getItems().stream().mapToInt(StreamDTO::getFailedTasks).sum());
        assertEquals("1", card("clusterConnectorCard"));
        assertEquals(String.valueOf(failedTasks), card("failedTasksCard"));
        // Counts rows whose connector state is FAILED. The sink here is TASK_FAILED, so it is not
        // part of that count.
        assertEquals(String.valueOf(onFx(() -> table().getItems().stream().filter(c -> c.getStatus().getState().name().equals("FAILED")).count())),
                card("failedConnectors"));
        assertTrue(failedTasks >= 1);
        // select waited until the task table shows the running connector's single task.
        assertEquals("RUNNING", taskRows().getFirst().getTask().getStatus().getState().name());
    }

    static String card(String id) throws Exception {
        Card card = lookup(view, "#" + id);
        // The card body is assumed to be a Label holding the number.
        return onFx(() -> ((Label) card.getBody()).getText());
    }

    @Test
    void filtersConnectors() throws Exception {
        String first = source("filter-a");
        String second = source("filter-b");
        select(first, "RUNNING");
        row(second, "RUNNING");
        TextField filter = onFx(() -> find(view, TextField.class, f -> "Filter connectors...".equals(f.getPromptText())));
        // The full name of the second connector matches only that row, even though the first is
        // selected.
        type(filter, RUN + "-filter-b");
        // Captured before clearing, so the assertion checks the filtered list.
        List<String> shown = onFx(() -> table().getItems().stream().map(StreamDTO::getName).toList());
        // Clearing comes before the assertion, so a failing assertion does not leave the shared
        // view filtered for later tests.
        type(filter, "");
        assertEquals(List.of(second), shown);
    }

    @Test
    void createsFileStreamSourceFromTemplate() throws Exception {
        String name = RUN + "-created";
        Path file = Files.writeString(dir.resolve("created.txt"), "one\n");
        Parent pane = createDialog(name);
        JSONCodeArea area = codeArea(pane);
        // Replaces the template's placeholder file and topic, so the connector reads the real
        // one-line file into a topic named like itself.
        edit(area, "/path/to/input/file.txt", file.toString());
        edit(area, "source-topic", name);
        // Create is pressed only once the editor's validation reports success.
        await(() -> "success".equals(text(pane, "jsonValidationResult")));
        press(lookup(pane, "#createUpdateConnectorBtn"));
        answer("Connector created", "OK");
        close(pane);

        // Waits on the worker first; the table is then refreshed and must show the same running
        // task.
        await(() -> "RUNNING".equals(taskState(name)));
        select(name, "RUNNING");
        assertEquals(1, row(name, "RUNNING").getRunningTasks());
        assertEquals("RUNNING", taskRows().getFirst().getTask().getStatus().getState().name());
    }

    @Test
    void showsConfigInTabAndWindow() throws Exception {
        String name = source("config");
        select(name, "RUNNING");
        ConnectorConfigTabView tab = onFx(() -> find(view, ConnectorConfigTabView.class));
        JSONCodeArea area = codeArea(tab);
        // Requiring the quoted name and config.txt proves the tab shows this connector's config,
        // not the previous selection's.
        await(() -> onFx(() -> area.getText().contains("\"" + name + "\"") && area.getText().contains("config.txt")));

        press(tab, "Show in Window");
        // The window title holds the connector name and the worker name in parentheses.
        Parent window = dialog("Connector: " + name + " (connect)");
        JSONCodeArea shown = codeArea(window);
        assertTrue(onFx(() -> shown.getText().contains("FileStreamSourceConnector")));
        answer(window, "Close");
    }

    @Test
    void editsConnector() throws Exception {
        String name = source("edit");
        select(name, "RUNNING");
        press(lookup(view, "#connectorEditBtn"));
        Parent pane = dialog("Update Connector");
        InfoTextField connectorName = lookup(pane, "#connectorName");
        // In update mode the name field is disabled, since the edit applies to an existing
        // connector.
        assertTrue(onFx(() -> connectorName.getField().isDisabled()));
        edit(codeArea(pane), "edit.txt", "edited.txt");
        // the config tab shows the updated config: set on the FX thread, as the tab's views need
        ClusterStateManager state = GuiTestSupport.service(ClusterStateManager.class);
        // Copy-on-write because the listener may add from another thread while the test thread
        // polls the list.
        List<Boolean> setOnFx = new CopyOnWriteArrayList<>();
        // The config property is keyed by cluster, worker name and connector name; the worker name
        // comes from the table row.
        String connect = row(name, "RUNNING").getConnectName();
        onFx(() -> {
            // Records, for each change of the stored config, whether it came on the FX application
            // thread.
            state.connectorConfigProperty(state.getActiveCluster().get().orElseThrow(), connect, name)
                    .addListener((o, old, config) -> setOnFx.add(Platform.isFxApplicationThread()));
            return null;
        });
        press(lookup(pane, "#createUpdateConnectorBtn"));
        answer("Connector updated", "OK");
        await(() -> !setOnFx.isEmpty());
        // Exactly one change is expected, and it must arrive on the FX thread.
        assertEquals(List.of(true), setOnFx);
        close(pane);
        // The worker now holds the edited path, dir/edited.txt, replacing dir/edit.txt.
        assertEquals(dir.resolve("edited.txt").toString(), rest("GET", "/connectors/" + name + "/config", null).path("file").asText());
    }

    @Test
    void duplicatesConnector() throws Exception {
        String name = source("dup");
        select(name, "RUNNING");
        // Opens the row's context menu and fires its "Duplicate Config" entry.
        contextMenu(table(), row(name, "RUNNING"), "Duplicate Config");
        Parent pane = dialog("Create Connector");
        InfoTextField connectorName = lookup(pane, "#connectorName");
        // A duplicate is named with the "_copy" suffix and opened as a create dialog.
        assertEquals(name + "_copy", onFx(() -> connectorName.getField().getText()));
        JSONCodeArea area = codeArea(pane);
        // Waits for the copied config, which names dup.txt, before creating the copy.
        await(() -> onFx(() -> area.getText().contains("dup.txt")));
        press(lookup(pane, "#createUpdateConnectorBtn"));
        answer("Connector created", "OK");
        close(pane);
        JsonNode copy = rest("GET", "/connectors/" + name + "_copy/config", null);
        // The copy reads the same file as the original but carries its own name in its config.
        assertEquals(rest("GET", "/connectors/" + name + "/config", null).path("file").asText(), copy.path("file").asText());
        assertEquals(name + "_copy", copy.path("name").asText());
    }

    @Test
    void pausesConnector() throws Exception {
        String name = source("pause");
        select(name, "RUNNING");
        press(lookup(view, "#pauseConnectorBtn"));
        answer("Pause connector " + name, "Yes");
        // The worker's state is checked first; the table then needs to show PAUSED too.
        await(() -> "PAUSED".equals(state(name)));
        row(name, "PAUSED");
    }

    @Test
    void resumesConnector() throws Exception {
        String name = source("resume");
        // Paused through REST so only the UI's start/resume action is under test.
        rest("PUT", "/connectors/" + name + "/pause", null);
        await(() -> "PAUSED".equals(state(name)));
        select(name, "PAUSED");
        press(lookup(view, "#startConnectorBtn"));
        answer("Start/resume connector " + name, "Yes");
        await(() -> "RUNNING".equals(state(name)));
        row(name, "RUNNING");
    }

    @Test
    void stopsConnector() throws Exception {
        String name = source("stop");
        select(name, "RUNNING");
        press(lookup(view, "#stopConnectorBtn"));
        answer("Stop connector " + name, "Stop");
        // After a stop the connector has no task, which is why select and row accept STOPPED
        // without a task row.
        await(() -> "STOPPED".equals(state(name)));
        row(name, "STOPPED");
    }

    @Test
    void restartsConnector() throws Exception {
        String name = source("restart");
        select(name, "RUNNING");
        press(lookup(view, "#restartConnectorBtn"));
        answer("Restart connector " + name, "Restart");
        // The same state before and after; the test checks the confirmation flow and that the
        // connector ends up running.
        await(() -> "RUNNING".equals(state(name)));
        row(name, "RUNNING");
    }

    @Test
    void restartsAllTasks() throws Exception {
        String name = failingSink("all");
        select(name, "TASK_FAILED");
        // The directory is created before the restart, so the restarted task can open its output
        // file and reach RUNNING.
        Files.createDirectories(dir.resolve("all"));
        press(lookup(view, "#restartAllTasksBtn"));
        answer("Restart connector " + name + " tasks", "Restart Tasks");
        await(() -> "RUNNING".equals(taskState(name)));
    }

    @Test
    void restartsFailedTasks() throws Exception {
        String name = failingSink("failed");
        select(name, "TASK_FAILED");
        // Same order as above: create the missing directory first, then restart only the failed
        // tasks.
        Files.createDirectories(dir.resolve("failed"));
        press(lookup(view, "#restartFailedTasksBtn"));
        answer("Restart connector " + name + " tasks", "Restart Tasks");
        await(() -> "RUNNING".equals(taskState(name)));
    }

    @Test
    void restartsOneTask() throws Exception {
        String name = failingSink("one");
        select(name, "TASK_FAILED");
        Files.createDirectories(dir.resolve("one"));
        ConnectorTasksTableView tasks = onFx(() -> find(view, ConnectorTasksTableView.class));
        // Among the buttons in task table rows, the reduce keeps the last one; the lookup yields
        // null until any exists.
        Button restart = await(() -> onFx(() -> tasks.lookupAll(".table-row-cell .button").stream()
                .map(Button.class::cast).reduce((first, last) -> last).orElse(null)));
        press(restart);
        answer("Restart task", "Restart Task");
        await(() -> "RUNNING".equals(taskState(name)));
        // The task row keeps its FAILED state until the task table is reloaded, so it is refreshed
        // after the worker reports RUNNING.
        press(tasks, "Refresh");
        await(() -> taskRows().getFirst().getTask().getStatus().getState().name().equals("RUNNING"));
    }

    @Test
    void resetsOffsetsOfStoppedConnector() throws Exception {
        String name = source("reset");
        // Waits until the source has committed offsets, so an empty list afterwards shows the
        // reset took effect.
        await(() -> !rest("GET", "/connectors/" + name + "/offsets", null).path("offsets").isEmpty());
        // Connect allows offset changes only while a connector is stopped, so it is stopped
        // through REST first.
        rest("PUT", "/connectors/" + name + "/stop", null);
        await(() -> "STOPPED".equals(state(name)));
        select(name, "STOPPED");
        press(lookup(view, "#resetOffsetsConnectorBtn"));
        answer("Reset connector " + name + " offsets", "Reset Offsets");
        await(() -> rest("GET", "/connectors/" + name + "/offsets", null).path("offsets").isEmpty());
    }

    @Test
    void deletesConnector() throws Exception {
        String name = source("delete");
        select(name, "RUNNING");
        press(lookup(view, "#connectorDeleteBtn"));
        answer("Delete connector " + name, "Delete");
        // The name is searched with its quotes so a longer name starting with it, such as a copy,
        // does not match.
        await(() -> !rest("GET", "/connectors", null).toString().contains("\"" + name + "\""));
        await(() -> onFx(() -> table().getItems().stream().noneMatch(c -> c.getName().equals(name))));
    }

    /** The code shows a parse failure beside the editor; it never disables Create for it. */
    @Test
    void jsonThatDoesNotParseShowsTheFailure() throws Exception {
        Parent pane = createDialog(RUN + "-badjson");
        JSONCodeArea area = codeArea(pane);
        // Waits for the template first, so its later arrival cannot overwrite the broken text.
        await(() -> onFx(() -> area.getText().contains("connector.class")));
        onFx(() -> {
            area.replaceText("{\n  \"connector.class\": \n");
            return null;
        });
        await(() -> text(pane, "jsonValidationResult").startsWith("failed"));
        assertEquals("failed @ line 3", text(pane, "jsonValidationResult"));
        close(pane);
    }

    @Test
    void connectorTheWorkerRejectsShowsItsError() throws Exception {
        String name = RUN + "-rejected";
        Parent pane = createDialog(name);
        // A connector class the worker does not have, so the worker refuses the create request.
        edit(codeArea(pane), "org.apache.kafka.connect.file.FileStreamSourceConnector", "org.example.NoSuchConnector");
        press(lookup(pane, "#createUpdateConnectorBtn"));
        // answer returns the dialog's message, which must carry the worker's error naming the
        // class.
        String message = answer("Error creating connector", "OK");
        close(pane);
        assertTrue(message.contains("NoSuchConnector"), message);
        // Nothing was created: the worker answers 404 for that connector name.
        assertEquals(404, rest("GET", "/connectors/" + name, null).path("error_code").asInt());
    }
}
