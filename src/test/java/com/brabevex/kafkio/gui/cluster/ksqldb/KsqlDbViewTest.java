/*
 * Drives the ksqlDB view of one connected local cluster through its server list, SQL editor,
 * results tabs and listing tabs. The view is opened once for the class and shared, so helpers
 * re-pick the server and tab each time instead of relying on what an earlier test left selected.
 * server() selects the "ksqldb" entry and waits for its six tabs, editor() picks the first of
 * them, and execute() runs text there and waits for a fresh answer that json() and rows() then
 * read. The ksql(), produce() and pull() helpers go to the server's REST API or the broker
 * directly, either to set up data or to check what the view did. Every name carries RUN so that
 * repeated runs against the same servers do not collide.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb;

import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.KsqlEditorView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.ResultsView;
import com.brabevex.kafkio.gui.common.StreamingButton;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.brabevex.kafkio.model.cluster.Security;

import app.ksql.ConnectorInfo;

import ct.clusters.ClusterConfigStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.CONNECT;
import static com.brabevex.kafkio.gui.GuiTestSupport.KSQLDB;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.closeWindows;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.http;
import static com.brabevex.kafkio.gui.GuiTestSupport.idle;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.producer;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ksqlDB view of a connected local cluster, against the stand-in ksqlDB server. */
class KsqlDbViewTest {

    /**
     * The run suffix is the current time in milliseconds written in base 36; for example, 36000
     * would become "rs0". It is upper-cased wherever it ends up in a ksqlDB identifier, because
     * the tests compare those identifiers against the server's listings.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static KsqlDbView view;

    @BeforeAll
    static void open() throws Exception {
        // Adds a local cluster named g18-ksqldb, connects to it, opens its KSQLDB node and keeps
        // the KsqlDbView it shows.
        view = openNode(connect(addLocalCluster("g18-ksqldb")), ClusterGroupHierarchyType.KSQLDB, KsqlDbView.class);
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Closes any dialog a failed or finished test left open, so the next test's dialog() and
        // answer() calls find only their own windows.
        closeWindows();
    }

    /** A stream of its own over a topic of its own, which already holds the records given (key, JSON value, ...). */
    static String stream(String job, String... records) throws Exception {
        // The records are written before the stream exists, so the topic already holds them when
        // the stream is declared. With no records nothing is sent, and PARTITIONS=1 lets the
        // statement create the topic itself.
        produce(job, records);
        // For example, with RUN "rs0" and job "inserted" the stream is named G18_RS0_INSERTED,
        // over the topic g18-rs0-inserted.
        String name = "G18_" + RUN.toUpperCase() + "_" + job.toUpperCase();
        ksql("CREATE STREAM " + name + " (ID VARCHAR KEY, QTY INT) WITH (KAFKA_TOPIC='g18-" + RUN + "-" + job
                + "', VALUE_FORMAT='JSON', PARTITIONS=1);");
        return name;
    }

    /** Writes the records (key, JSON value, ...) straight to the job's topic. */
    static void produce(String job, String... records) throws Exception {
        try (var producer = producer()) {
            // The records are read as key/value pairs, so an odd count throws on the last key.
            // Each send is awaited with get(), which means the records are on the topic, in order,
            // before the method returns.
            for (int i = 0; i < records.length; i += 2) {
                producer.send(new ProducerRecord<>("g18-" + RUN + "-" + job, records[i], records[i + 1])).get();
            }
        }
    }

    static String ksql(String statements) throws Exception {
        // The statements are pasted raw into a JSON string, so they must not contain double quotes
        // or backslashes; topic names use single quotes for that reason. Any status other than 200
        // fails the test, with the body as the message.
        var response = http("POST", KSQLDB + "/ksql", "{\"ksql\":\"" + statements + "\",\"streamsProperties\":{}}");
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The server's tabs (editor and lists), the server picked in the list. */
    static TabPane server() throws Exception {
        ListView<String> servers = onFx(() -> find(view, ListView.class));
        // The server list fills asynchronously after the view opens, so selecting before "ksqldb"
        // appears would select nothing.
        await(() -> onFx(() -> servers.getItems().contains("ksqldb")));
        onFx(() -> {
            servers.getSelectionModel().select("ksqldb");
            return null;
        });
        // Having six tabs is what tells the server's TabPane apart from the other tab panes in the
        // view. The helper waits until that pane has been built.
        return await(() -> onFx(() -> find(view, TabPane.class, t -> t.getTabs().size() == 6)));
    }

    static KsqlEditorView editor() throws Exception {
        TabPane tabs = server();
        onFx(() -> {
            // Tab 0 is the Editor tab, as the tab order asserted in
            // listsTheKsqlDbServersOfTheCluster shows.
            tabs.getSelectionModel().select(0);
            return null;
        });
        return onFx(() -> find(view, KsqlEditorView.class));
    }

    /** Runs the text in the editor (the selection of it when one is given) and waits for the results view to change. */
    static ResultsView execute(String text, String selected) throws Exception {
        KsqlEditorView editor = editor();
        BaseCodeArea area = onFx(() -> find(editor, BaseCodeArea.class));
        ResultsView results = onFx(() -> find(editor, ResultsView.class));
        // The current Table content is kept so that the wait below can tell a new answer from the
        // one a previous test left behind.
        Node before = onFx(() -> tab(results, "Table").getContent());
        onFx(() -> {
            area.replaceText(text);
            if (selected != null) {
                // The selection starts at the first occurrence of the selected text, so that text
                // must appear in the full text; otherwise indexOf gives -1.
                area.selectRange(text.indexOf(selected), text.indexOf(selected) + selected.length());
            }
            return null;
        });
        // The editor labels its run button by whether text is selected, so the label pressed must
        // match the selection just made.
        press(editor, selected == null ? "Execute KSQL" : "Execute selected");
        // the answer replaces the table tab's content; "No results..." (a StackPane) stands between
        await(() -> onFx(() -> tab(results, "Table").getContent() != before && !(tab(results, "Table").getContent() instanceof StackPane)));
        return results;
    }

    static Tab tab(ResultsView results, String title) {
        // Returns the first tab whose title matches exactly, and throws NoSuchElementException if
        // there is none.
        return find(results, TabPane.class).getTabs().stream().filter(t -> t.getText().equals(title)).findFirst().orElseThrow();
    }

    static String json(ResultsView results) throws Exception {
        // The lambda yields null until the JSON tab holds a code area. The await loop keeps
        // polling on null, so this returns the text once it is there.
        return await(() -> onFx(() -> {
            Node content = tab(results, "JSON").getContent();
            JSONCodeArea area = content == null ? null : find(content, JSONCodeArea.class);
            return area == null ? null : area.getText();
        }));
    }

    /** The rows of the table under root (the first table with columns), as column title to cell text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Map<String, String>> rows(Node root) throws Exception {
        return onFx(() -> {
            // Tables without columns are skipped; if none has columns, the result is an empty
            // list.
            TableView<Object> table = find(root, TableView.class, t -> !t.getColumns().isEmpty());
            return table == null ? List.<Map<String, String>>of() : table.getItems().stream().map(item -> {
                // A LinkedHashMap keeps the column order for messages, although comparing against
                // Map.of in the tests ignores that order.
                Map<String, String> row = new LinkedHashMap<>();
                for (TableColumn<Object, ?> column : table.getColumns()) {
                    // A column without a title is keyed by its id. Cells go through
                    // String.valueOf, so an empty cell reads as "null".
                    String title = column.getText() != null ? column.getText() : column.getId();
                    row.put(title, String.valueOf(column.getCellData(item)));
                }
                return row;
            }).toList();
        });
    }

    @Test
    void listsTheKsqlDbServersOfTheCluster() throws Exception {
        ListView<String> servers = onFx(() -> find(view, ListView.class));
        await(() -> onFx(() -> servers.getItems().equals(List.of("ksqldb"))));
        TextField filter = onFx(() -> find(view, TextField.class, f -> "Filter ksqlDB servers...".equals(f.getPromptText())));
        // "nothing" matches no server, while "KSQL" still matches "ksqldb", so the filter ignores
        // case.
        type(filter, "nothing");
        assertTrue(onFx(() -> servers.getItems().isEmpty()));
        type(filter, "KSQL");
        assertEquals(List.of("ksqldb"), onFx(() -> List.copyOf(servers.getItems())));
        assertEquals(List.of("Editor", "Streams", "Tables", "Topics", "Queries", "Connectors"),
                onFx(() -> server().getTabs().stream().map(Tab::getText).toList()));
    }

    @Test
    void anUnreachableServerLeavesTheReachableOneListed() throws Exception {
        ListView<String> servers = onFx(() -> find(view, ListView.class));
        await(() -> onFx(() -> servers.getItems().contains("ksqldb")));
        // Lets pending work settle before the cluster's settings are changed underneath the view.
        idle();
        ClusterStateManager state = GuiTestSupport.service(ClusterStateManager.class);
        ClusterContext cluster = onFx(() -> state.getClusters().stream()
                .filter(c -> c.getClusterProperties().getName().equals("g18-ksqldb")).findFirst().orElseThrow());
        Security down = new Security();
        down.setName("down");
        down.setUrl("http://127.0.0.1:18099");
        cluster.getClusterProperties().getKsqlDb().getSecurities().addFirst(down);
        // Rebuilds the cluster's clients so that the added entry takes effect.
        GuiTestSupport.service(ClusterConfigStore.class).initClients(cluster);
        // emptied, so that only the refresh can list the live server again
        onFx(() -> {
            state.setKsqlDbs(cluster, List.of());
            return null;
        });
        press(view, "Refresh");
        await(() -> onFx(() -> servers.getItems().equals(List.of("ksqldb"))));
    }

    @Test
    void createsAStreamAndShowsTheAnswerAsJsonAndTable() throws Exception {
        // This name follows the pattern stream() uses, but nothing is produced first, so the
        // statement's PARTITIONS=1 creates the topic.
        String name = "G18_" + RUN.toUpperCase() + "_CREATED";
        ResultsView results = execute("CREATE STREAM " + name + " (ID VARCHAR KEY, QTY INT) WITH (KAFKA_TOPIC='g18-" + RUN
                + "-created', VALUE_FORMAT='JSON', PARTITIONS=1);", null);
        String json = json(results);
        // The JSON tab pretty-prints with " : " between key and value. The command id embeds
        // stream/`NAME`/create.
        assertTrue(json.contains("\"@type\" : \"currentStatus\"") && json.contains("stream/`" + name + "`/create"), json);
        Map<String, String> row = rows(tab(results, "Table").getContent()).getFirst();
        assertEquals("currentStatus", row.get("@type"));
        assertTrue(row.get("commandStatus").contains("SUCCESS"), row.toString());
        // Confirms through the REST API that the server really holds the stream, not just that the
        // view reported success.
        assertTrue(ksql("SHOW STREAMS;").contains("\"" + name + "\""));
    }

    @Test
    void executeSelectedInsertsOnlyTheSelectedRow() throws Exception {
        String name = stream("inserted");
        String first = "INSERT INTO " + name + " (ID, QTY) VALUES ('a', 1);";
        KsqlEditorView editor = editor();
        // Only the first INSERT is selected, so only the row for 'a' should reach the stream.
        execute(first + "\nINSERT INTO " + name + " (ID, QTY) VALUES ('b', 2);", first);
        // The button still reads "Execute selected" after the run, which means the selection
        // survives execution.
        assertEquals("Execute selected", onFx(() -> find(editor, ButtonBase.class, b -> b.getText().startsWith("Execute")).getText()));
        String rows = pull("SELECT * FROM " + name + ";");
        // Each row in the pull body is a JSON array, so 'a' shows as ["a",1], and no "b" may
        // appear.
        assertTrue(rows.contains("[\"a\",1]") && !rows.contains("\"b\""), rows);
    }

    @Test
    void aPullQueryShowsTheRowsInTheTable() throws Exception {
        // The second value spells the field "qty" in lower case, yet the expected row still shows
        // QTY 2.
        String name = stream("pulled", "a", "{\"QTY\":1}", "b", "{\"qty\":2}");
        ResultsView results = execute("SELECT * FROM " + name + ";", null);
        // Rows can arrive after the table first appears, so the loop waits for exactly two of
        // them.
        List<Map<String, String>> rows = await(() -> {
            List<Map<String, String>> shown = rows(tab(results, "Table").getContent());
            return shown.size() == 2 ? shown : null;
        });
        assertEquals(List.of(Map.of("ID", "a", "QTY", "1"), Map.of("ID", "b", "QTY", "2")), rows);
        // rows of a query are shown in the table only: the JSON tab is off for them
        assertTrue(onFx(() -> tab(results, "JSON").isDisable()));
    }

    @Test
    void aPushQueryShowsRowsAsTheyArriveUntilStopped() throws Exception {
        String name = stream("pushed");
        ResultsView results = execute("SELECT * FROM " + name + " EMIT CHANGES;", null);
        // The StreamingButton labelled "Streaming..." appears while the push query runs, and
        // pressing it stops the query.
        ButtonBase stop = await(() -> onFx(() -> find(results, StreamingButton.class, b -> b.getText().startsWith("Streaming"))));
        // This record is produced after the query started, so it can only reach the table as a
        // pushed row.
        produce("pushed", "a", "{\"QTY\":1}");
        await(() -> rows(tab(results, "Table").getContent()).size() == 1);
        ksql("INSERT INTO " + name + " (ID, QTY) VALUES ('b', 2);");
        List<Map<String, String>> rows = await(() -> {
            List<Map<String, String>> shown = rows(tab(results, "Table").getContent());
            return shown.size() == 2 ? shown : null;
        });
        // Row 'b' arrived last but comes first, so the table lists the newest row at the top.
        assertEquals(List.of(Map.of("ID", "b", "QTY", "2"), Map.of("ID", "a", "QTY", "1")), rows);
        assertTrue(ksql("SHOW QUERIES;").contains(name));

        press(stop);
        // the label shown, not just the text property, says so
        await(() -> onFx(() -> all(stop, Text.class).stream().anyMatch(t -> t.getText().equals("Stopped"))));
        // Once stopped, the query must also vanish from the server, not only from the view.
        await(() -> !ksql("SHOW QUERIES;").contains(name));
        ksql("INSERT INTO " + name + " (ID, QTY) VALUES ('c', 3);");
        // Gives a late row one second to arrive; the count must stay at 2, since 'c' was inserted
        // after the stop.
        Thread.sleep(1000);
        assertEquals(2, rows(tab(results, "Table").getContent()).size());
    }

    @Test
    void aBadStatementShowsTheServersError() throws Exception {
        ResultsView results = execute("CREATE NOTHING;", null);
        // Closes the error dialog with OK and takes its text.
        String error = answer("ksqlDB Query Error", "OK");
        assertTrue(error.contains("Syntax error or unsupported statement: CREATE NOTHING"), error);
        String json = json(results);
        // For a failed statement, the JSON tab shows an "Executed:" header, the statement on a
        // tab-indented line, and the server's error.
        assertTrue(json.startsWith("Executed:") && json.contains("KSQL: \n\tCREATE NOTHING;")
                && json.contains("Syntax error or unsupported statement"), json);
    }

    @Test
    void createsAFileStreamSourceConnectorThroughKsqlDbAndDeletesIt() throws Exception {
        // a name the dialog back-quotes: a space and a quote
        String connector = "g18-" + RUN + "-created O'Hara";
        // The space is written as %20 for the Connect REST path; the quote is left as it is.
        String url = CONNECT + "/connectors/" + connector.replace(" ", "%20");
        TabPane tabs = server();
        // Picking the tab is what makes the connector list load.
        Node list = pick(tabs, "Connectors");
        press(lookup(list, "#connectToolBar"), "Create Connector");
        Parent dialog = dialog("Create Connector");
        onFx(() -> {
            find(dialog, InfoTextField.class).getField().setText(connector);
            // Fires the FileStreamSource menu item, which fills the config area with that
            // connector's template.
            find(dialog, MenuButton.class).getItems().stream().filter(i -> i.getText().equals("FileStreamSource"))
                    .findFirst().orElseThrow().fire();
            BaseCodeArea config = find(dialog, BaseCodeArea.class);
            // Replaces the template's placeholder file path and topic with this run's own values.
            config.replaceText(config.getText().replace("/path/to/input/file.txt", "/tmp/g18-created.txt")
                    .replace("source-topic", "g18-" + RUN + "-created"));
            return null;
        });
        press(dialog, "Create Connector");
        assertEquals("Connector created", answer("Connector created", "OK"));
        // Checks through the Connect REST API that the config really arrived, including the edited
        // file path.
        String config = http("GET", url + "/config", null).body();
        assertTrue(config.contains("\"file\":\"/tmp/g18-created.txt\"") && config.contains("FileStreamSourceConnector"), config);
        answer(dialog, "Close");

        @SuppressWarnings("unchecked")
        TableView<ConnectorInfo> table = onFx(() -> find(list, TableView.class));
        await(() -> onFx(() -> {
            // Until the connector is listed, select(null) leaves nothing selected, so the loop
            // keeps retrying.
            table.getSelectionModel().select(table.getItems().stream().filter(i -> i.getName().equals(connector)).findFirst().orElse(null));
            return table.getSelectionModel().getSelectedItem() != null;
        }));
        // Deleting goes through a different toolbar from the one used to create, and it acts on
        // the selected row.
        press(lookup(list, "#connectorToolBar"), "Delete Connector");
        answer("Delete Connector " + connector, "Delete");
        // Connect answers 404 once the connector is gone; after that, the list must drop it as
        // well.
        await(() -> http("GET", url, null).statusCode() == 404);
        await(() -> onFx(() -> table.getItems().stream().noneMatch(i -> i.getName().equals(connector))));
    }

    @Test
    void listsStreamsTablesTopicsQueriesAndConnectors() throws Exception {
        String stream = stream("listed");
        String table = "G18_" + RUN.toUpperCase() + "_TOTALS";
        ksql("CREATE TABLE " + table + " (ID VARCHAR PRIMARY KEY, QTY INT) WITH (KAFKA_TOPIC='g18-" + RUN
                + "-totals', VALUE_FORMAT='JSON', PARTITIONS=1);");
        String connector = "g18-" + RUN + "-listed";
        // The connector is created directly through the Connect REST API, not the UI, so that only
        // the listing is under test. It writes to the stream's topic.
        var created = http("POST", CONNECT + "/connectors", "{\"name\":\"" + connector + "\",\"config\":{\"connector.class\":"
                + "\"org.apache.kafka.connect.file.FileStreamSourceConnector\",\"file\":\"/tmp/g18-listed.txt\",\"topic\":\"g18-" + RUN + "-listed\"}}");
        assertEquals(201, created.statusCode(), created.body());
        // Opens a push query over the REST API and never reads or closes the response. This keeps
        // the query running, so the Queries tab has a PUSH entry to show.
        HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(KSQLDB + "/query-stream"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"sql\":\"SELECT * FROM " + stream + " EMIT CHANGES;\"}")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try {
            // The query is started asynchronously, so the tabs are checked only once the server
            // lists it.
            await(() -> ksql("SHOW QUERIES;").contains(stream));
            TabPane tabs = server();
            // The stream was declared with only VALUE_FORMAT, and the expected row shows KAFKA as
            // its key format.
            assertEquals(Map.of("Name", stream, "Topic", "g18-" + RUN + "-listed", "Key Format", "KAFKA", "Value Format", "JSON",
                    "Windowed", "false"), listed(tabs, "Streams", "Name", stream));
            assertEquals("g18-" + RUN + "-totals", listed(tabs, "Tables", "Name", table).get("Topic"));
            // The topic was created with PARTITIONS=1, so the Topics tab must show one partition.
            assertEquals("1", listed(tabs, "Topics", "Name", "g18-" + RUN + "-listed").get("Partitions"));
            Map<String, String> query = listed(tabs, "Queries", "SQL", "SELECT * FROM " + stream + " EMIT CHANGES;");
            assertEquals("PUSH", query.get("Type"));
            assertTrue(query.get("ID").contains(stream), query.toString());
            Map<String, String> listedConnector = listed(tabs, "Connectors", "Name", connector);
            assertEquals(List.of("SOURCE", "org.apache.kafka.connect.file.FileStreamSourceConnector"),
                    List.of(listedConnector.get("Type"), listedConnector.get("Class")));
            assertTrue(listedConnector.get("State").startsWith("RUNNING"), listedConnector.toString());
        } finally {
            // The cleanup runs even when an assertion fails. It ends the transient query, whose id
            // is transient_<STREAM>_<digits>, and deletes the connector. If no such query is
            // found, nothing is terminated.
            Matcher query = Pattern.compile("transient_" + stream + "_\\d+").matcher(ksql("SHOW QUERIES;"));
            if (query.find()) {
                ksql("TERMINATE " + query.group() + ";");
            }
            http("DELETE", CONNECT + "/connectors/" + connector, null);
        }
    }

    /** Picks the list's tab (a list loads when its tab is picked); its content. */
    static Node pick(TabPane tabs, String list) throws Exception {
        return onFx(() -> {
            Tab tab = tabs.getTabs().stream().filter(t -> t.getText().equals(list)).findFirst().orElseThrow();
            // Selecting tab 0 first makes picking the wanted tab a real selection change, even
            // when it was already selected. That change is what triggers the list to load.
            tabs.getSelectionModel().select(0);
            tabs.getSelectionModel().select(tab);
            return tab.getContent();
        });
    }

    /** Picks the list's tab and waits for its row whose column holds the value. */
    static Map<String, String> listed(TabPane tabs, String list, String column, String value) throws Exception {
        Node content = pick(tabs, list);
        // Yields null until some row holds the value in that column, so the wait lasts until the
        // list has loaded that row.
        return await(() -> rows(content).stream().filter(r -> value.equals(r.get(column))).findFirst().orElse(null));
    }

    /** The rows of a pull query over the ksqlDB REST API, one JSON array a line after the header. */
    static String pull(String sql) throws Exception {
        var response = http("POST", KSQLDB + "/query-stream", "{\"sql\":\"" + sql + "\",\"properties\":{}}");
        assertEquals(200, response.statusCode(), response.body());
        // Drops everything up to the first newline, which is the header. If the body has no
        // newline, indexOf returns -1 and the whole body is kept.
        return response.body().substring(response.body().indexOf('\n') + 1);
    }
}
