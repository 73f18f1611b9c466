/*
 * Drives the running program the way a user would: each test fires a menu action or presses a
 * control, answers the dialog that opens, then waits until the cluster list, the tree or the tabs
 * show the change. Every read or write of a control goes through onFx, and every condition given
 * to await returns null or false while the change is still pending, so no test assumes an action
 * has finished when its call returns. What was saved is checked by building a new
 * ClusterConfigStore and loading clusters.json again, never by reading the live list. All tests
 * share one started window and one cluster file, so each test uses its own "g10-" names and none
 * depends on another having run first.
 */
package app.cluster;

import static com.brabevex.kafkio.gui.GuiTestSupport.BOOTSTRAP;
import static com.brabevex.kafkio.gui.GuiTestSupport.CONNECT;
import static com.brabevex.kafkio.gui.GuiTestSupport.KSQLDB;
import static com.brabevex.kafkio.gui.GuiTestSupport.REGISTRY;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.button;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.contextMenu;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.fire;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.showTab;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.Card;

import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.ClusterTab;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import ct.app.AppInfo;
import ct.clusters.ClusterConfigStore;
import ct.profile.ProfileContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cluster jobs from the program's start, through File/Cluster menus, the cluster tree and the real
 * properties dialog, against the local hosts; clusters are read back from clusters.json by a fresh store.
 */
class ClusterJobsTest {

    /**
     * The one program window, started once for the whole class and shared by every test; the tree,
     * the tabs and the toolbar buttons are all looked up inside it.
     */
    private static KafkIoFrame frame;

    @BeforeAll
    static void startProgram() throws Exception {
        // Starting takes the program through its normal start, which also writes clusters.json;
        // anUnreadableClusterFileIsKeptAsItIs waits for that write before reading the file.
        frame = start();
    }

    @Test
    void addedClusterIsSavedAndReadBackAfterRestart() throws Exception {
        // add returns only once the cluster is in the live list; readBack must then find it in the
        // file, or it fails with an AssertionError that names the cluster.
        add("g10-add");
        ClusterContext read = readBack("g10-add");
        assertEquals(BOOTSTRAP, read.getClusterProperties().getBootstrapServers());
        assertTrue(onFx(() -> treeItem("g10-add") != null));
    }

    @Test
    void emptyNameOrBootstrapKeepsSaveDisabled() throws Exception {
        // Save must depend on both required fields: it is disabled with neither filled, with only
        // the name, and again when the name is emptied after both were set.
        Parent pane = openAddDialog();
        ButtonBase save = button(pane, "Save");
        assertTrue(onFx(save::isDisable));
        fill(pane, "#clusterName", "g10-empty");
        assertTrue(onFx(save::isDisable));
        fill(pane, "#bootstrapServers", BOOTSTRAP);
        assertFalse(onFx(save::isDisable));
        fill(pane, "#clusterName", "");
        assertTrue(onFx(save::isDisable));
        // Cancelled so that g10-empty is never added to the list or the file.
        answer(pane, "Cancel");
    }

    @Test
    void editRenamesTheClusterInListAndFile() throws Exception {
        ClusterContext cluster = add("g10-edit");
        // The edit action works on the active cluster, so select holds until ClusterStateManager
        // reports g10-edit as active before the menu fires.
        select("g10-edit");
        fire(MenuAction.EDIT_KAFKA_CLUSTER);
        // The dialog title carries the cluster's current name, so this finds the edit dialog and
        // not the one for a new cluster.
        Parent pane = dialog("g10-edit - Cluster Properties");
        fill(pane, "#clusterName", "g10-edited");
        answer(pane, "Save");
        // treeItem gives null until the renamed row exists, which keeps await waiting.
        await(() -> onFx(() -> treeItem("g10-edited")));
        // The same id after the rename shows the edit changed the saved entry instead of adding a
        // second one.
        assertEquals(cluster.getId(), readBack("g10-edited").getId());
    }

    @Test
    void duplicateAddsACopyWithANewId() throws Exception {
        ClusterContext cluster = add("g10-dup");
        select("g10-dup");
        fire(MenuAction.DUPLICATE_KAFKA_CLUSTER);
        // The confirmation is titled after the cluster being copied and is accepted with its
        // Duplicate button.
        answer("Duplicate g10-dup", "Duplicate");
        await(() -> onFx(() -> treeItem("g10-dup (copy)")));
        ClusterContext copy = readBack("g10-dup (copy)");
        // The copy must get a new id but keep the bootstrap servers, and the original must still
        // be saved under its own name.
        assertFalse(copy.getId().equals(cluster.getId()));
        assertEquals(BOOTSTRAP, copy.getClusterProperties().getBootstrapServers());
        assertEquals("g10-dup", readBack("g10-dup").getClusterProperties().getName());
    }

    @Test
    void moveUpFromTheTreeMenuReordersListAndFile() throws Exception {
        // b is added after a, so it starts below a; one move up must put it before a in the live
        // list, in the saved file and among the tree root's children.
        add("g10-move-a");
        add("g10-move-b");
        select("g10-move-b");
        // Fired from the row's context menu in the tree rather than from the main menu, so the
        // tree's own menu items are covered.
        fireTreeMenu("g10-move-b", MenuAction.CLUSTER_MOVE_UP);
        await(() -> onFx(() -> names(clusters()).indexOf("g10-move-b") < names(clusters()).indexOf("g10-move-a")));
        List<String> saved = names(freshStore().loadClusters(memoryStick()));
        // The saved order is printed as the failure message, so a wrong order shows in the report.
        assertTrue(saved.indexOf("g10-move-b") < saved.indexOf("g10-move-a"), saved.toString());
        assertTrue(onFx(() -> tree().getRoot().getChildren().indexOf(treeItem("g10-move-b"))
                < tree().getRoot().getChildren().indexOf(treeItem("g10-move-a"))));
    }

    @Test
    void deleteRemovesTheClusterFromListAndFile() throws Exception {
        add("g10-delete");
        select("g10-delete");
        fire(MenuAction.DELETE_KAFKA_CLUSTER);
        // The delete is confirmed in a dialog titled after the cluster; without that answer
        // nothing is removed.
        answer("Delete g10-delete", "Delete");
        await(() -> onFx(() -> treeItem("g10-delete") == null));
        assertFalse(names(freshStore().loadClusters(memoryStick())).contains("g10-delete"));
    }

    @Test
    void anUnreadableClusterFileIsKeptAsItIs() throws Exception {
        // resolveConfigPath gives the file the store reads. The test overwrites it with a cut-off
        // JSON document and must write the old content back in the finally block, or every later
        // test in the run would load the broken file.
        Path file = freshStore().resolveConfigPath(memoryStick());
        // the program's start writes the file as it begins
        String saved = await(() -> Files.readString(file).isEmpty() ? null : Files.readString(file));
        try {
            // A store loading text that does not parse gives no clusters, and the next line checks
            // that the file still holds the broken text and was not rewritten.
            Files.writeString(file, "{\"clusters\": [");
            assertTrue(freshStore().loadClusters(memoryStick()).isEmpty());
            assertEquals("{\"clusters\": [", Files.readString(file));
        } finally {
            Files.writeString(file, saved);
        }
    }

    @Test
    void testButtonsReportSuccessOnTheHostsAndAnErrorOnAWrongPort() throws Exception {
        // One unsaved dialog reaches every Test button. Each service is switched on in its own
        // tab, and Connect and ksqlDB each get an endpoint block with a name. Each URL is then set
        // first to the host's address, which must report success, and then to port 19999, which
        // must bring up the error dialog.
        Parent pane = openAddDialog();
        fill(pane, "#clusterName", "g10-test");
        fill(pane, "#bootstrapServers", BOOTSTRAP);
        Parent sr = tab(pane, "Schema Registry");
        check(sr, "#useSchemaRegistry");
        Parent connect = tab(pane, "Kafka Connect");
        check(connect, "#useKafkaConnect");
        press(lookup(connect, "#addKafkaConnectCluster"));
        // The first field of a new endpoint block is its name; its URL is the second field (index
        // 1 in the loop below), while on the Schema Registry panel the URL is the first field.
        onFx(() -> { fields(connect).get(0).textProperty().set("g10-connect"); return null; });
        Parent ksql = tab(pane, "ksqlDB");
        check(ksql, "#useKsqlDb");
        press(lookup(ksql, "#addKsqlDbCluster"));
        onFx(() -> { fields(ksql).get(0).textProperty().set("g10-ksqldb"); return null; });

        press(pane, "Test Kafka");
        // Every success message is closed with OK before the next button is pressed.
        answer("successfully", "OK");
        // Each row holds the tab to show, the text of its Test button, and the host URL that must
        // succeed.
        String[][] cases = {{"Schema Registry", "Test Schema Registry", REGISTRY}, {"Kafka Connect", "Test Kafka Connect", CONNECT},
                {"ksqlDB", "Test ksqlDB", KSQLDB}};
        for (String[] c : cases) {
            Parent panel = tab(pane, c[0]);
            InfoTextField url = onFx(() -> fields(panel).get(c[0].equals("Schema Registry") ? 0 : 1));
            onFx(() -> { url.textProperty().set(c[2]); return null; });
            press(pane, c[1]);
            answer("successfully", "OK");
            if (!c[0].equals("Schema Registry")) {
                // the Test link of the endpoint block
                onFx(() -> { ((Hyperlink) panel.lookupAll("Hyperlink").stream().filter(h -> "Test".equals(((Hyperlink) h).getText()))
                        .reduce((first, last) -> last).orElseThrow()).fire(); return null; });
                answer("successfully", "OK");
            }
            onFx(() -> { url.textProperty().set("http://127.0.0.1:19999"); return null; });
            press(pane, c[1]);
            // The error is found as the window whose root holds #errorDialogPane, not by its
            // title, and is closed with OK.
            answer(window(s -> s.getScene().getRoot().lookup("#errorDialogPane") != null).getScene().getRoot(), "OK");
        }
        // Cancelled so g10-test is never saved.
        answer(pane, "Cancel");
    }

    @Test
    void connectOpensTheTabOnTheOverview() throws Exception {
        ClusterContext cluster = add("g10-connect");
        connect(cluster);
        // a connected cluster is edited once disconnected: the toolbar's Edit Cluster is disabled, as the menu's
        Button edit = lookup(frame, "#mtbEditClusterBtn");
        assertTrue(onFx(edit::isDisable));
        // The cluster's tab appears only after the connect completes, so await holds until both
        // the tab and its #overviewView exist.
        Node overview = await(() -> onFx(() -> tab("g10-connect") == null ? null : tab("g10-connect").getContent().lookup("#overviewView")));
        // The local hosts run one broker; cardText waits past the initial 0 for this card.
        assertEquals("1", cardText(overview, "#overviewBrokers"));
        // Topics must show as a whole number and partitions as two numbers separated by a slash,
        // whatever other tests have created.
        assertTrue(cardText(overview, "#overviewTopics").matches("\\d+"));
        assertTrue(cardText(overview, "#overviewPartitions").matches("\\d+/\\d+"));
        assertEquals("Yes", cardText(overview, "#overviewTopicDeletion"));
        // "No" because this cluster was added with bootstrap servers only and no Kafka Connect.
        assertEquals("No", cardText(overview, "#overviewKafkaConnect"));
        // The broker version must begin with a major and minor number, such as "3.7…".
        assertTrue(cardText(overview, "#overviewVersion").matches("\\d+\\.\\d+.*"));
    }

    @Test
    void disconnectClosesTheTabAndTheToolbarConnectsAgain() throws Exception {
        ClusterContext cluster = add("g10-disconnect");
        connect(cluster);
        // Waiting for the tab first means the disconnect closes a tab that really opened.
        await(() -> onFx(() -> tab("g10-disconnect")));
        select("g10-disconnect");
        fire(MenuAction.CLUSTER_DISCONNECT);
        answer("Disconnect from g10-disconnect", "Disconnect");
        // Both the connection flag going false and the tab closing are waited for, since they need
        // not happen together.
        await(() -> onFx(() -> !cluster.successfulConnectProperty().get() && tab("g10-disconnect") == null));
        // the row stays selected: the toolbar connects its cluster again
        Button connect = lookup(frame, "#mtbConnectClusterBtn");
        // The toolbar button is enabled only after the disconnect settles, so it is waited for
        // rather than pressed at once.
        await(() -> onFx(() -> !connect.isDisable()));
        press(connect);
        await(() -> onFx(() -> cluster.successfulConnectProperty().get() && tab("g10-disconnect") != null));
    }

    @Test
    void networkToolReachesTheBrokerAndReportsAnUnusedPortClosed() throws Exception {
        fire(MenuAction.OPEN_NETWORK_TOOL);
        Parent pane = dialog("Network Tool");
        TextArea hosts = lookup(pane, "#networkToolHosts");
        ListView<String> results = lookup(pane, "#networkToolResults");
        // One host per line: the broker, which must report open, and port 19999, which must report
        // closed.
        onFx(() -> { hosts.setText(BOOTSTRAP + "\n127.0.0.1:19999"); return null; });
        press(pane, "Test");
        // Results arrive one per host; the copy is taken only once both are listed, so later
        // changes to the list cannot affect the assertions.
        List<String> lines = await(() -> onFx(() -> results.getItems().size() == 2 ? List.copyOf(results.getItems()) : null));
        assertEquals(BOOTSTRAP + ": open", lines.get(0));
        // Only the start is compared because the closed line may go on after "closed"; the whole
        // line is printed on failure.
        assertTrue(lines.get(1).startsWith("127.0.0.1:19999: closed"), lines.get(1));
        answer(pane, "Close");
    }

    // ---- helpers

    private static ClusterContext add(String name) throws Exception {
        // Used by most tests to add a cluster through the real dialog with only a name and
        // BOOTSTRAP.
        Parent pane = openAddDialog();
        fill(pane, "#clusterName", name);
        fill(pane, "#bootstrapServers", BOOTSTRAP);
        answer(pane, "Save");
        // Waits until the live list holds a cluster with that name; if two clusters share the
        // name, the first in the list is returned.
        return await(() -> onFx(() -> clusters().stream().filter(c -> name.equals(c.getClusterProperties().getName()))
                .findFirst().orElse(null)));
    }

    private static Parent openAddDialog() throws Exception {
        fire(MenuAction.NEW_KAFKA_CLUSTER);
        // A new cluster's dialog has the plain title, while the edit dialog's title is prefixed
        // with the cluster name.
        return dialog("Cluster Properties");
    }

    private static List<ClusterContext> clusters() {
        // The live list; every caller reads it inside onFx.
        return service(ClusterStateManager.class).getClusters();
    }

    private static List<String> names(List<ClusterContext> clusters) {
        // The order of the list is kept, so indexOf comparisons reflect the order of the list or
        // of the file.
        return clusters.stream().map(c -> c.getClusterProperties().getName()).toList();
    }

    private static boolean memoryStick() {
        // loadClusters is always given the running program's current isAutoConnect setting, so
        // every read-back uses the same setting.
        return service(ConfigurationModel.class).getCertificate().isAutoConnect();
    }

    /** A store built as AppDependencyFactory builds it, reading clusters.json as the program does at its start. */
    private static ClusterConfigStore freshStore() {
        // Built anew on every call, so each read goes to the file again; it shares the running
        // program's services and settings.
        ConfigurationModel settings = service(ConfigurationModel.class);
        return new ClusterConfigStore(service(AppInfo.class), service(ClusterStateManager.class), service(ProfileContext.class),
                settings.getCertificate(), settings.getCacheConfig(), settings.getDisplaySettings(), settings.getLoggingConfig());
    }

    private static ClusterContext readBack(String name) {
        return freshStore().loadClusters(memoryStick()).stream().filter(c -> name.equals(c.getClusterProperties().getName()))
                .findFirst().orElseThrow(() -> new AssertionError(name + " not in clusters.json"));
    }

    @SuppressWarnings("unchecked")
    private static TreeTableView<ClusterGroupNode> tree() {
        // Found by id in the window; the cast is unchecked because lookup returns a plain Node.
        return (TreeTableView<ClusterGroupNode>) frame.lookup("#clusterTree");
    }

    private static TreeItem<ClusterGroupNode> treeItem(String name) {
        // Only the root's direct children are searched, and null is returned when no child has the
        // name.
        return tree().getRoot().getChildren().stream().filter(i -> name.equals(i.getValue().getName())).findFirst().orElse(null);
    }

    private static void select(String name) throws Exception {
        // The row is selected in the tree, and await then holds until ClusterStateManager reports
        // that cluster as active, so menu actions fired next act on it.
        onFx(() -> { tree().getSelectionModel().select(treeItem(name)); return null; });
        await(() -> onFx(() -> service(ClusterStateManager.class).getActiveCluster().get()
                .filter(c -> name.equals(c.getClusterProperties().getName())).isPresent()));
    }

    /** Opens the context menu of the cluster's row in the tree and fires the action's item. */
    private static void fireTreeMenu(String name, MenuAction action) throws Exception {
        TreeTableRow<?> row = onFx(() -> {
            // the row is drawn only while in view
            tree().scrollTo(tree().getRow(treeItem(name)));
            // layout makes the row cells for the scrolled position before they are searched.
            tree().layout();
            // Row cells are reused for different items, so the cell is matched by the identity of
            // the TreeItem it shows now.
            return tree().lookupAll(".tree-table-row-cell").stream().map(n -> (TreeTableRow<?>) n)
                    .filter(r -> r.getTreeItem() == treeItem(name)).findFirst().orElseThrow();
        });
        // The menu item is picked by the action's text.
        contextMenu(row, action.getText());
    }

    private static Tab tab(String clusterName) {
        // Only ClusterTab tabs count, matched by cluster name; null when none is open.
        return frame.getTabbedPane().getTabs().stream().filter(t -> t instanceof ClusterTab ct
                && clusterName.equals(ct.getClusterContext().getClusterProperties().getName())).findFirst().orElse(null);
    }

    /** The card's value once the overview has loaded (its counts start at 0). */
    private static String cardText(Node view, String id) throws Exception {
        Card card = lookup(view, id);
        return await(() -> onFx(() -> {
            String text = ((Label) card.getBody()).getText();
            // Blank text means not loaded, and so does "0" on the brokers card only; other cards
            // may show a loaded 0, so "#overviewTopics" with "0" is returned as it is.
            return text == null || text.isBlank() || text.equals("0") && id.equals("#overviewBrokers") ? null : text;
        }));
    }

    /** Selects the dialog's tab and gives its panel. */
    private static Parent tab(Parent pane, String name) throws Exception {
        // showTab gives the selected tab's content, a ScrollPane that wraps the panel.
        return (Parent) ((ScrollPane) showTab(pane, name)).getContent();
    }

    private static List<InfoTextField> fields(Parent panel) {
        // Every InfoTextField under the panel in lookup order; the indexes used above depend on
        // that order.
        return panel.lookupAll("InfoTextField").stream().map(InfoTextField.class::cast).toList();
    }

    private static void check(Parent panel, String selector) throws Exception {
        // Runs on the FX thread because it changes a control in the open dialog.
        onFx(() -> { ((CheckBox) panel.lookup(selector)).setSelected(true); return null; });
    }

    private static void fill(Parent pane, String selector, String text) throws Exception {
        InfoTextField field = lookup(pane, selector);
        // Sets the text through the property, so listeners such as the Save button's enable rule
        // react as they would to typing.
        onFx(() -> { field.textProperty().set(text); return null; });
    }
}
