/*
 * Test helper that boots the desktop program once per JVM inside the test process and lets tests
 * drive it. It then offers blocking helpers for finding nodes, pressing buttons, answering dialogs
 * and reading tables. Almost every helper goes through `onFx`, which runs a call on the FX thread
 * and waits for its result. Most also go through `await`, which retries that call until it yields
 * something usable, so tests tolerate asynchronous UI updates. A second group talks to the local
 * Kafka, Schema Registry and REST hosts directly to prepare data. `nextStart` restarts the program
 * in a child JVM, running this class's `main`, to inspect what a later start picks up.
 */
package com.brabevex.kafkio.gui;

import atlantafx.base.controls.Card;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.kafkio.cli.Launcher;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.gui.cluster.topic.TopicListTable;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.Security;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.logging.LogStore;
import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import app.settings.LayoutSettings;
import ct.clusters.ClusterConfigStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.PickResult;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as {@link Launcher} does, on a fresh profile (a temporary home and preference
 * store), once per test JVM (surefire forks one JVM per test class), and drives it on the FX thread:
 * clusters on the local hosts, their tree nodes, windows, buttons, tables and menus. The local hosts
 * of stubs/hosts.sh must run.
 */
public final class GuiTestSupport {

    /**
     * Addresses of the local hosts: the broker, Schema Registry, Connect, ksqlDB and the vendor
     * service. Helpers use them both to configure clusters in the program and to reach the hosts
     * directly.
     */
    public static final String BOOTSTRAP = "127.0.0.1:19092";
    public static final String REGISTRY = "http://127.0.0.1:18081";
    public static final String CONNECT = "http://127.0.0.1:18083";
    public static final String KSQLDB = "http://127.0.0.1:18088";
    public static final String VENDOR = "http://127.0.0.1:18090";

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set by `launch` once the main window shows; most helpers dereference it, so `start` must
     * have run first.
     */
    private static KafkIoFrame frame;
    /**
     * Shared admin client, made lazily by `admin()` and never closed here.
     */
    private static Admin admin;

    private GuiTestSupport() {
    }

    /** The main window, started on first use. */
    public static synchronized KafkIoFrame start() throws Exception {
        // The profile properties must be set before `launch`, because the program reads its home
        // and preference root from them at start.
        if (frame == null) {
            var home = Files.createTempDirectory("kafkio-home");
            System.setProperty("user.home", home.toString());
            System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
            launch();
        }
        return frame;
    }

    /** Runs the program's main in a thread of its own, on the profile the system properties name; the thread, once the main window shows. */
    static Thread launch() throws Exception {
        // The launcher thread is a daemon, so a `main` that blocks for the life of the UI can't
        // keep the test JVM from exiting. Exceptions are only printed; a start failure then shows
        // up as the `await` below timing out.
        Thread launcher = new Thread(() -> {
            try {
                Launcher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "launcher");
        launcher.setDaemon(true);
        launcher.start();
        // the validation decoration may wrap the frame in a pane of its own
        frame = await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null)
                .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream())
                .filter(KafkIoFrame.class::isInstance).map(KafkIoFrame.class::cast).findFirst().orElse(null)));
        return launcher;
    }

    /**
     * Returns the instance the program's afterburner injector manages for the type, so tests share
     * state with the running UI.
     */
    public static <T> T service(Class<T> type) {
        return Injector.instantiateModelOrService(type);
    }

    /** Saves a cluster on the local hosts (broker, Schema Registry, Connect, ksqlDB) and reloads the cluster list. */
    public static ClusterContext addLocalCluster(String name) throws Exception {
        start();
        // the start-up load of the cluster list replaces the list's clusters: let it finish first
        ClusterStateManager state = service(ClusterStateManager.class);
        // Both conditions are needed. The task list being empty means the load hasn't been queued
        // yet, and a running task means it hasn't finished. Saving before that would let the load
        // overwrite the new cluster.
        await(() -> onFx(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty()));
        ClusterContext cluster = new ClusterContext();
        ClusterProperties properties = cluster.getClusterProperties();
        properties.setName(name);
        properties.setBootstrapServers(BOOTSTRAP);
        properties.getConfluentSchemaRegistrySecurity().setUseSchemaRegistry(true);
        properties.getConfluentSchemaRegistrySecurity().setUrl(REGISTRY);
        properties.getConnect().setUse(true);
        properties.getConnect().getSecurities().add(endpoint("connect", CONNECT));
        properties.getKsqlDb().setUse(true);
        properties.getKsqlDb().getSecurities().add(endpoint("ksqldb", KSQLDB));
        // Saved through the program's own store, with the auto-connect flag taken from the current
        // configuration.
        service(ClusterConfigStore.class).saveCluster(service(ConfigurationModel.class).getCertificate().isAutoConnect(), cluster);
        onFx(() -> {
            frame.openClusterConfig();
            return null;
        });
        // Returns the context from the program's cluster list, not the `cluster` built above, so
        // later steps act on the instance the UI holds. With duplicate names the first in the list
        // wins.
        return await(() -> onFx(() -> state.getClusters().stream()
                .filter(c -> name.equals(c.getClusterProperties().getName())).findFirst().orElse(null)));
    }

    private static Security endpoint(String name, String url) {
        Security security = new Security();
        security.setName(name);
        security.setUrl(url);
        return security;
    }

    /** Picks the cluster and fires Cluster > Connect, then waits for its tab; the cluster. */
    public static ClusterContext connect(ClusterContext cluster) throws Exception {
        ClusterStateManager state = service(ClusterStateManager.class);
        onFx(() -> {
            state.setActiveCluster(cluster);
            return null;
        });
        // The connect item is enabled only once the active cluster has taken effect; null keeps
        // `await` polling while it is disabled.
        await(() -> onFx(() -> menuItem(MenuAction.CLUSTER_CONNECT).isDisable() ? null : true));
        fire(MenuAction.CLUSTER_CONNECT);
        await(() -> onFx(() -> cluster.successfulConnectProperty().get() ? true : null));
        return cluster;
    }

    /** Picks the cluster's tree node of the type until its view shows (the tree follows the connect); the view. */
    public static <T extends Node> T openNode(ClusterContext cluster, ClusterGroupHierarchyType type, Class<T> view) throws Exception {
        TreeTableView<ClusterGroupNode> tree = lookup(frame, "#clusterTree");
        return await(() -> onFx(() -> {
            T shown = find(frame, view, Node::isVisible);
            TreeItem<ClusterGroupNode> item = node(tree.getRoot(), cluster, type);
            if (shown == null && item != null && tree.getSelectionModel().getSelectedItem() != item) {
                tree.getSelectionModel().select(item);
            }
            return shown;
        }));
    }

    /**
     * Depth-first search for the item whose group has the type and belongs to the cluster, by id;
     * null if none. The invisible root may carry a null value, hence the guard.
     */
    private static TreeItem<ClusterGroupNode> node(TreeItem<ClusterGroupNode> item, ClusterContext cluster, ClusterGroupHierarchyType type) {
        var group = item.getValue() == null ? null : item.getValue().getNode().getGroup();
        if (group != null && group.getType() == type && group.getClusterContext() != null
                && cluster.getId().equals(group.getClusterContext().getId())) {
            return item;
        }
        return item.getChildren().stream().map(child -> node(child, cluster, type)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** Picks the cluster's Topics node and the topic in its list, refreshed with its button where it lacks the topic; the Topics view. */
    public static TopicsView openTopic(ClusterContext cluster, String topic) throws Exception {
        TopicsView view = openNode(cluster, ClusterGroupHierarchyType.TOPICS, TopicsView.class);
        TopicListTable table = await(() -> onFx(() -> find(view, TopicListTable.class)));
        // Refresh is pressed at most once, only when the first look misses the topic; the polling
        // below then waits for the reloaded list.
        if (onFx(() -> table.getItems().stream().noneMatch(t -> t.getName().equals(topic)))) {
            press(lookup(view, "#topicsRefreshBtn"));
        }
        ClusterStateManager state = service(ClusterStateManager.class);
        await(() -> onFx(() -> {
            var row = table.getItems().stream().filter(t -> t.getName().equals(topic)).findFirst().orElse(null);
            if (row != null) {
                table.getSelectionModel().select(row);
                table.scrollTo(row);
            }
            // Selecting the row isn't enough. The poll also waits until the program's state
            // reports this topic as the cluster's selected one, because that update follows the
            // table selection.
            return row != null && state.getSelectedTopic(cluster).getOptional().map(t -> t.getName().equals(topic)).orElse(false);
        }));
        return view;
    }

    /** The menu bar item of the action, in any menu or submenu. */
    public static MenuItem menuItem(MenuAction action) {
        MenuBar bar = (MenuBar) frame.lookup(".mainMenu");
        return bar.getMenus().stream().flatMap(m -> items(m).stream())
                .filter(i -> i.getText() != null && i.getText().startsWith(action.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + action));
    }

    /**
     * Flattens submenus recursively; the submenus themselves are left out, only leaf items are
     * returned.
     */
    private static List<MenuItem> items(Menu menu) {
        return menu.getItems().stream().flatMap(i -> i instanceof Menu sub ? items(sub).stream() : Stream.of(i)).toList();
    }

    /** Fires the menu item of the action later on the FX thread: most open a dialog that waits. */
    public static void fire(MenuAction action) {
        // Queued rather than run through `onFx`: an action that shows a modal dialog doesn't
        // return until it closes, so `onFx` would time out after 30 seconds.
        Platform.runLater(() -> menuItem(action).fire());
    }

    /** Opens the context menu of the item's row in the table and fires its menu item with the text or id, later. */
    public static void contextMenu(TableView<?> table, Object item, String menuItem) throws Exception {
        // Uses the row of the item's first shown cell, so it waits until the row is drawn.
        contextMenu(cells(table, item).getFirst().getTableRow(), menuItem);
    }

    /** Opens the node's context menu and fires its menu item with the text or id later, once enabled. */
    public static void contextMenu(Node node, String menuItem) throws Exception {
        // Fires a context menu request at 5,5 inside the node, with matching screen coordinates;
        // the node must be in a showing window for `localToScreen` to yield bounds.
        onFx(() -> {
            var bounds = node.localToScreen(node.getBoundsInLocal());
            Event.fireEvent(node, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5,
                    bounds.getMinX() + 5, bounds.getMinY() + 5, false, new PickResult(node, 5, 5)));
            return null;
        });
        // Searches every showing context menu, matching on either the visible text or the id.
        MenuItem item = await(() -> onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream())
                .filter(i -> menuItem.equals(i.getText()) || menuItem.equals(i.getId())).findFirst().orElse(null)));
        await(() -> onFx(() -> !item.isDisable()));
        onFx(() -> {
            // The popup is hidden before the item fires, so no menu stays open over whatever the
            // action shows.
            item.getParentPopup().hide();
            return null;
        });
        Platform.runLater(item::fire);
    }

    /**
     * The root of the newest showing window, other than the main one, whose title contains the text,
     * else whose shown text does: the dialog pane in it where the root wraps one.
     */
    public static Parent dialog(String text) throws Exception {
        // Two passes over the windows, newest first. Stage titles are checked first, and the
        // displayed text of each window only after that. A title match therefore wins over a
        // window that merely mentions the text.
        Window window = await(() -> onFx(() -> {
            List<Window> shown = Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w != frame.getScene().getWindow()).toList().reversed();
            for (Window w : shown) {
                if (w instanceof Stage s && s.getTitle() != null && s.getTitle().contains(text)) {
                    return w;
                }
            }
            for (Window w : shown) {
                if (text(w.getScene().getRoot()).contains(text)) {
                    return w;
                }
            }
            return null;
        }));
        return onFx(() -> root(window));
    }

    /** A showing stage other than the main window that matches. */
    public static Stage window(Predicate<Stage> matches) throws Exception {
        return await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && w.getScene() != null && w != frame.getScene().getWindow())
                .map(Stage.class::cast).filter(matches).findFirst().orElse(null)));
    }

    /** The window's dialog pane (a validation decoration may wrap it), else its root. */
    public static Parent root(Window window) {
        // The `DialogPane` test comes first because `lookup` can also match the root itself. For a
        // plain window with no dialog pane the root is returned unchanged.
        Parent root = window.getScene().getRoot();
        return root instanceof DialogPane || root.lookup(".dialog-pane") == null ? root : (Parent) root.lookup(".dialog-pane");
    }

    /** Presses the button with the text in the dialog or window of the node and waits for it to close; the dialog's message. */
    public static String answer(Node dialog, String button) throws Exception {
        // Window and message are read before pressing because the press may close the dialog. The
        // message is null when the window holds no `DialogPane`.
        Window window = onFx(() -> dialog.getScene().getWindow());
        String message = onFx(() -> root(window) instanceof DialogPane pane ? pane.getContentText() : null);
        press(dialog, button);
        await(() -> onFx(() -> !window.isShowing()));
        return message;
    }

    /** Waits for the dialog that shows the text and answers it with the button; its message. */
    public static String answer(String text, String button) throws Exception {
        return answer(dialog(text), button);
    }

    /** Waits for the prompt that shows the text, types the input into it and answers it with the button. */
    public static String answer(String text, String input, String button) throws Exception {
        Parent prompt = dialog(text);
        // Types into the first text field under the prompt.
        type(lookup(prompt, ".text-field"), input);
        return answer(prompt, button);
    }

    /** Hides the window of the node. */
    public static void close(Node node) throws Exception {
        onFx(() -> {
            node.getScene().getWindow().hide();
            return null;
        });
    }

    /** Hides every window but the main one, so that a test leaves no dialog behind. */
    public static void closeWindows() throws Exception {
        onFx(() -> {
            // Copies the list before hiding, since hiding a window changes `Window.getWindows()`
            // while it is being streamed.
            Window.getWindows().stream().filter(w -> w.isShowing() && w != frame.getScene().getWindow()).toList().forEach(Window::hide);
            return null;
        });
    }

    /** The shown button under the root whose text or tooltip is the text, once there. */
    public static ButtonBase button(Node root, String text) throws Exception {
        // Matches visible buttons only, by their own text or their tooltip text; keeps polling
        // until such a button appears.
        return await(() -> onFx(() -> find(root, ButtonBase.class, b -> b.isVisible()
                && (text.equals(b.getText()) || b.getTooltip() != null && text.equals(b.getTooltip().getText())))));
    }

    /** Fires the button later on the FX thread once enabled, without waiting: it may open a dialog that waits. */
    public static void press(ButtonBase button) throws Exception {
        // Waits on the FX thread until enabled, then queues the fire without waiting, for the same
        // reason as `fire`.
        await(() -> onFx(() -> !button.isDisabled()));
        Platform.runLater(button::fire);
    }

    public static void press(Node root, String text) throws Exception {
        press(button(root, text));
    }

    public static void type(TextInputControl field, String text) throws Exception {
        onFx(() -> {
            // Sets the text directly, so no key events are sent.
            field.setText(text);
            return null;
        });
    }

    /** Picks the tab with the title in a tab pane under the root; its content. */
    public static Node showTab(Node root, String title) throws Exception {
        // Throws if no tab has the title; this isn't retried, since the call doesn't go through
        // `await`.
        return onFx(() -> {
            Tab tab = all(root, TabPane.class).stream().flatMap(p -> p.getTabs().stream())
                    .filter(t -> title.equals(t.getText())).findFirst().orElseThrow();
            tab.getTabPane().getSelectionModel().select(tab);
            return tab.getContent();
        });
    }

    /** The text input that follows the label with the text in its parent. */
    public static TextInputControl field(Node root, String label) throws Exception {
        // Assumes the input is the label's next sibling, or lies under it. If the label is last,
        // the index error surfaces as an `ExecutionException`, which `await` retries like a
        // not-yet-built form.
        return await(() -> onFx(() -> {
            Labeled l = find(root, Labeled.class, n -> label.equals(n.getText()));
            if (l == null) {
                return null;
            }
            var siblings = l.getParent().getChildrenUnmodifiable();
            return find(siblings.get(siblings.indexOf(l) + 1), TextInputControl.class);
        }));
    }

    /** Every text the root shows (labels, buttons, text fields, texts of their own), one a line. */
    public static String text(Node root) throws Exception {
        // One line per non-empty text, in tree order.
        return onFx(() -> all(root, Node.class).stream().map(n -> switch (n) {
            case Labeled l -> l.getText();
            case TextInputControl t -> t.getText();
            // A bare `Text` is taken only if no ancestor is a labeled control or input. Such
            // ancestors already report the text, and their own internal `Text` would repeat it.
            case Text t when Stream.iterate(t.getParent(), Objects::nonNull, Parent::getParent)
                    .noneMatch(p -> p instanceof Labeled || p instanceof TextInputControl) -> t.getText();
            default -> null;
        }).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n")));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(Node root, String selector) throws Exception {
        // Polls until the selector matches; the caller's type is unchecked, so a wrong type fails
        // at the caller's assignment.
        return (T) await(() -> onFx(() -> root.lookup(selector)));
    }

    public static <T> T find(Node root, Class<T> type) {
        return find(root, type, t -> true);
    }

    /** The first node of the class under the root that matches, depth first, or null. */
    public static <T> T find(Node root, Class<T> type, Predicate<T> matches) {
        return all(root, type).stream().filter(matches).findFirst().orElse(null);
    }

    /** The nodes of the class under the root, depth first, with the content of scroll panes, unselected tabs and graphics. */
    public static <T> List<T> all(Node root, Class<T> type) {
        // A `LinkedHashSet` keeps depth-first order and stops the walk from visiting a node twice.
        // That happens, for example, when a scroll pane's content or a graphic is also among its
        // children.
        Set<Node> found = new LinkedHashSet<>();
        collect(root, found);
        return found.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static void collect(Node node, Set<Node> found) {
        // Null covers an empty scroll pane, a tab without content and a control without a graphic.
        if (node == null || !found.add(node)) {
            return;
        }
        if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> collect(c, found));
        }
        if (node instanceof ScrollPane s) {
            collect(s.getContent(), found);
        }
        // Unselected tabs have their content outside the scene graph, so tab contents are walked
        // explicitly.
        if (node instanceof TabPane t) {
            t.getTabs().forEach(tab -> collect(tab.getContent(), found));
        }
        if (node instanceof Labeled l) {
            collect(l.getGraphic(), found);
        }
    }

    /** The shown cells of the item's row in the table, in column order, once drawn. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<TableCell<?, ?>> cells(TableView<?> table, Object item) throws Exception {
        // Each poll scrolls to the item and lays out the table, so the virtualized row is created
        // and filled. The result is null, and polling continues, until there is one non-empty cell
        // per visible column. For example, a table with 4 visible columns yields only after 4
        // cells bound to the item exist.
        return await(() -> onFx(() -> {
            ((TableView<Object>) table).scrollTo(item);
            table.layout();
            List<TableCell<?, ?>> cells = all(table, TableCell.class).stream()
                    .filter(c -> c.getTableView() == table && c.getTableRow() != null && c.getTableRow().getItem() == item && !c.isEmpty())
                    .sorted(Comparator.comparingInt(c -> table.getVisibleLeafIndex((TableColumn) c.getTableColumn())))
                    .<TableCell<?, ?>>map(c -> c).toList();
            return cells.size() == table.getVisibleLeafColumns().size() ? cells : null;
        }));
    }

    /** The texts the item's row shows, in column order (a cell showing a label gives its text, a button ""). */
    public static List<String> rowTexts(TableView<?> table, Object item) throws Exception {
        List<TableCell<?, ?>> cells = cells(table, item);
        // Falls back from the cell text to a labeled graphic's text, then to "". So a cell with a
        // button graphic and no text yields "".
        return onFx(() -> cells.stream().map(c -> Objects.toString(c.getText() != null ? c.getText()
                : c.getGraphic() instanceof Labeled l ? l.getText() : null, "")).toList());
    }

    /** The column headers of the table as shown. */
    public static List<String> headers(TableView<?> table) throws Exception {
        // Headers shown only as a graphic are read from a `Text`, labeled or `InfoLabel` graphic;
        // any other header gives "".
        return onFx(() -> table.getVisibleLeafColumns().stream().map(c -> c.getText() != null && !c.getText().isEmpty() ? c.getText()
                : c.getGraphic() instanceof Text t ? t.getText() : c.getGraphic() instanceof Labeled l ? l.getText()
                : c.getGraphic() instanceof InfoLabel l ? l.getText() : "").toList());
    }

    /** Card title → shown value, for every card under the root. */
    public static Map<String, String> cards(Node root) throws Exception {
        return onFx(() -> {
            Map<String, String> cards = new LinkedHashMap<>();
            for (Card card : all(root, Card.class)) {
                // A header of any other kind gives a null key. Repeated titles keep the last
                // value, in the position of the first.
                String title = card.getHeader() instanceof Labeled l ? l.getText() : card.getHeader() instanceof InfoLabel l ? l.getText() : null;
                // Every card body must be a labeled node, or the cast fails.
                cards.put(title, ((Labeled) card.getBody()).getText());
            }
            return cards;
        });
    }

    /** Waits until no background task of the program runs. */
    public static void idle() throws Exception {
        ClusterStateManager state = service(ClusterStateManager.class);
        // Returns at once if no task has started yet, so it only means idle at the moment of the
        // check.
        await(() -> onFx(() -> state.getRunningTasks().isEmpty()));
    }

    /** The messages of the event log (the log writer's entries) of this run so far. */
    public static List<String> logMessages() throws Exception {
        // `String.valueOf` turns a null message into the text "null" instead of failing.
        return onFx(() -> LogStore.getInstance().getEntries().stream().map(e -> String.valueOf(e.getMessage())).toList());
    }

    // ---- the local hosts, straight

    /** An admin client of the local broker, made once the program has set up the logging it uses. */
    public static synchronized Admin admin() throws Exception {
        start();
        if (admin == null) {
            // Made only after `start()`, per the method comment.
            admin = Admin.create(Map.of("bootstrap.servers", BOOTSTRAP));
        }
        return admin;
    }

    /** A new topic on the broker, named by the prefix and a number of its own; its name. */
    public static String topic(String prefix, int partitions, Map<String, String> configs) throws Exception {
        // The nanoTime suffix makes names unique within this JVM; a topic that already exists
        // fails the `get()` below.
        String name = prefix + "-" + System.nanoTime();
        // Blocks until the broker has created the topic, with a replication factor of 1.
        admin().createTopics(List.of(new NewTopic(name, partitions, (short) 1).configs(configs))).all().get();
        return name;
    }

    public static KafkaProducer<String, String> producer() {
        // A new producer per call; the caller owns it and must close it.
        return new KafkaProducer<>(Map.of("bootstrap.servers", BOOTSTRAP), new StringSerializer(), new StringSerializer());
    }

    public static HttpResponse<String> http(String method, String url, String body) throws Exception {
        // Always sends a JSON content type. A null body sends no body, for example `http("GET",
        // CONNECT + "/connectors", null)`.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Registers the schema (AVRO, JSON, PROTOBUF) under the subject at the local Schema Registry; its id. */
    public static int register(String subject, String type, String schema) throws Exception {
        ObjectMapper json = new ObjectMapper();
        var response = http("POST", REGISTRY + "/subjects/" + subject + "/versions",
                json.writeValueAsString(Map.of("schemaType", type, "schema", schema)));
        // Any other status fails the test with the registry's reply as the message.
        assertEquals(200, response.statusCode(), response.body());
        return json.readTree(response.body()).get("id").asInt();
    }

    // ---- the next start

    /**
     * Starts the program again on the profile of the test's program (its preferences written as at
     * its end) and returns what that start printed: the settings, system properties and window
     * geometry it started with.
     */
    public static String nextStart() throws Exception {
        // Flushed first, so the child JVM reads the preferences this run has changed so far.
        service(ConfigurationModel.class).flush();
        Path out = Files.createTempFile("next-start", ".txt");
        // Starts a JVM on this class's `main` with the same user home and preference root, so it
        // opens the same profile.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Djavafx.enablePreview=true", "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), GuiTestSupport.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // After two minutes the child is killed, and whatever it printed is still returned.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return Files.readString(out);
    }

    /** The next start of {@link #nextStart()}. */
    public static void main(String[] args) throws Exception {
        launch();
        Stage main = onFx(frame::getMainStage);
        LayoutSettings timeouts = service(ConfigurationModel.class).getDisplaySettings();
        // Each value goes on its own "PROBE" line so tests can find them in output that also
        // carries the program's logging.
        System.out.println("PROBE requestTimeout=" + timeouts.getMaxRows() + " ksqlDbReadTimeout=" + timeouts.getMaxHistory());
        // Prints "null" for a property the start didn't set.
        for (String key : new String[] {"java.security.krb5.conf", "java.security.krb5.realm", "java.security.krb5.kdc"}) {
            System.out.println("PROBE " + key + "=" + System.getProperty(key));
        }
        System.out.println("PROBE window=" + onFx(() -> List.of(main.getX(), main.getY(), main.getWidth(), main.getHeight())));
        // Ends the JVM at once with the window still open, so `nextStart`'s wait is over as soon
        // as the lines are printed.
        System.exit(0);
    }

    // ---- the FX thread

    public static <T> T onFx(Callable<T> call) throws Exception {
        // On the FX thread the call runs directly: queueing it and waiting would deadlock, since
        // the queued task could only run after this wait ends.
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Exceptions from the call arrive wrapped in an `ExecutionException`. After 30 seconds a
        // `TimeoutException` is thrown and not retried by `await`.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The value once it is neither null nor false, polled for up to a minute. */
    public static <T> T await(Callable<T> call) throws Exception {
        Exception last = null;
        // 300 tries with 200 ms of sleep each, so about 60 seconds plus the time of the calls.
        for (int i = 0; i < 300; i++) {
            try {
                T value = call.call();
                // Null and `Boolean.FALSE` both mean "not yet", which lets predicates and lookups
                // share this loop.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (IllegalStateException | java.util.concurrent.ExecutionException e) {
                last = e;
            }
            Thread.sleep(200);
        }
        // The last retried exception becomes the cause, so a timeout shows why the final tries
        // failed.
        fail("timed out waiting", last);
        return null;
    }
}
